/*
 * Water variant of the fluid house; it only passes its block entity type and WATER work type to
 * the base class.
 */
package com.oblelix.blockentity;

import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class WaterHouseBlockEntity extends FluidHouseBlockEntity
{
    public WaterHouseBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.WATER_HOUSE.get(), WorkHouseType.WATER, pos, state);
    }
}
