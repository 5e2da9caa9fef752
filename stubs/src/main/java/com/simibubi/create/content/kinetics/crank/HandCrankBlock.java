// Stand-in for Create's HandCrankBlock: a crank facing one of six directions.
package com.simibubi.create.content.kinetics.crank;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Extends Block directly. Create's crank is a directional kinetic block with a block entity.
 */
public class HandCrankBlock extends Block {
    public HandCrankBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DirectionalKineticBlock.FACING);
    }
}
