// Stand-in for Minecraft's Biome: only the members the mod calls, written from its callers.
package net.minecraft.world.level.biome;

public class Biome {
}
