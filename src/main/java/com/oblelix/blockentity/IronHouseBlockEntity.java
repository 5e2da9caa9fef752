/*
 * Work house of the IRON type bound to the IRON_HOUSE entity type; its tick forwards unchanged to
 * WorkHouseBlockEntity.tick.
 */
package com.oblelix.blockentity;

import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class IronHouseBlockEntity extends WorkHouseBlockEntity {
    public IronHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.IRON_HOUSE.get(), WorkHouseType.IRON, pos, state);
    }

    /**
     * Typed for this class so a ticker can be bound to it; it adds no behaviour of its own.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, IronHouseBlockEntity blockEntity) {
        WorkHouseBlockEntity.tick(level, pos, state, blockEntity);
    }
}
