/*
 * Work house of the LOGGING type bound to the LOGGING_HOUSE entity type; its tick forwards
 * unchanged to WorkHouseBlockEntity.tick.
 */
package com.oblelix.blockentity;

import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LoggingHouseBlockEntity extends WorkHouseBlockEntity {
    public LoggingHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LOGGING_HOUSE.get(), WorkHouseType.LOGGING, pos, state);
    }

    /**
     * Typed for this class so a ticker can be bound to it; it adds no behaviour of its own.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, LoggingHouseBlockEntity blockEntity) {
        WorkHouseBlockEntity.tick(level, pos, state, blockEntity);
    }
}
