// Stand-in for Minecraft's LevelLightEngine: only the members the mod calls, written from its callers.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
