// Stand-in for Minecraft's BlockStateProperties: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
