// Stand-in for Minecraft's BakedModel: only the members the mod calls, written from its callers.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
