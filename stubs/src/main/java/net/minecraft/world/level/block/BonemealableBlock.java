// Stand-in for Minecraft's BonemealableBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}
