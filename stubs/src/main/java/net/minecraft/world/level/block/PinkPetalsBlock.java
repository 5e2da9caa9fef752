// Stand-in for Minecraft's PinkPetalsBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class PinkPetalsBlock extends BushBlock implements BonemealableBlock {
    public static final IntegerProperty AMOUNT = BlockStateProperties.FLOWER_AMOUNT;

    /**
     * Unlike Minecraft's constructor, which sets a default state of facing NORTH with AMOUNT 1,
     * this one registers none.
     */
    public PinkPetalsBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING, AMOUNT);
    }
}
