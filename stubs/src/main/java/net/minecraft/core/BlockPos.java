// Stand-in for Minecraft's BlockPos: only the members the mod calls, written from its callers.
package net.minecraft.core;

public class BlockPos {
}
