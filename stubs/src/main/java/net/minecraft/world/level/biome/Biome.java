// Stand-in for Minecraft's Biome: only the members the mod calls, written from its callers.
package net.minecraft.world.level.biome;

public final class Biome {
    private final int waterColor;

    public Biome(int waterColor) { this.waterColor = waterColor; }

    public int getWaterColor() { return waterColor; }
}
