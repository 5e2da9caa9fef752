// Stand-in for Minecraft's ShulkerBoxBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class ShulkerBoxBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /**
     * Unlike Minecraft's, this constructor takes no dye colour and sets no default facing of UP.
     */
    public ShulkerBoxBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
