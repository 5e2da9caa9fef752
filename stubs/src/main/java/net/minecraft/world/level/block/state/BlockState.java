// Stand-in for Minecraft's BlockState: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.state;

public class BlockState {
}
