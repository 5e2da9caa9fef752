// Stand-in for Create's BlazeBurnerBlock: the block holding a blaze burner block entity.
package com.simibubi.create.content.processing.burner;

import com.simibubi.create.AllBlockEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No state properties here. Create's burner keeps facing and heat level in its block state.
 */
public class BlazeBurnerBlock extends Block implements EntityBlock {
    public BlazeBurnerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return AllBlockEntityTypes.HEATER.create(pos, state);
    }
}
