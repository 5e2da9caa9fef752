// Stand-in for Minecraft's ChunkPos: only the members the mod calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }

    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }

    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    /**
     * Hashes the packed long, while Minecraft's ChunkPos mixes x and z with its own formula, so
     * hashes differ.
     */
    @Override
    public int hashCode() { return Long.hashCode(asLong(x, z)); }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
