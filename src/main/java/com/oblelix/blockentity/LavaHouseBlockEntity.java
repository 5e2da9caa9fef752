/*
 * Fluid house of the LAVA type bound to the LAVA_HOUSE entity type; all behaviour comes from
 * FluidHouseBlockEntity.
 */
package com.oblelix.blockentity;

import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LavaHouseBlockEntity extends FluidHouseBlockEntity {
    public LavaHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LAVA_HOUSE.get(), WorkHouseType.LAVA, pos, state);
    }
}
