// Stand-in for Minecraft's ResourceLocation: only the members the mod calls, written from its callers.
package net.minecraft.resources;

public class ResourceLocation {
}
