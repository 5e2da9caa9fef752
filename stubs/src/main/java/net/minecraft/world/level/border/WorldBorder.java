// Stand-in for Minecraft's WorldBorder: only the members the mod calls, written from its callers.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private final double size = 5.9999968E7D;

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > -size / 2 && pos.getX() < size / 2 && pos.getZ() + 1 > -size / 2 && pos.getZ() < size / 2;
    }
}
