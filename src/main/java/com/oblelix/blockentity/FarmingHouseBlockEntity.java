/*
 * Farming variant of the work house: the constructor binds the farming block-entity type and
 * WorkHouseType.FARMING, and its ticker simply delegates to the shared WorkHouseBlockEntity tick.
 */
package com.oblelix.blockentity;

import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FarmingHouseBlockEntity extends WorkHouseBlockEntity {
    public FarmingHouseBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.FARMING_HOUSE.get(), WorkHouseType.FARMING, worldPosition, blockState);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FarmingHouseBlockEntity blockEntity) {
        WorkHouseBlockEntity.tick(level, pos, state, blockEntity);
    }
}
