// Stand-in for Minecraft's SpriteSet: only the members the mod calls, written from its callers.
package net.minecraft.client.particle;

public interface SpriteSet {
}
