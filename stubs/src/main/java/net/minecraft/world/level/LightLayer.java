// Stand-in for Minecraft's LightLayer: only the members the mod calls, written from its callers.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
