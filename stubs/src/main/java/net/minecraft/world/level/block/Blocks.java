// Stand-in for Minecraft's Blocks: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public class Blocks {
}
