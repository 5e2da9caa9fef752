/*
 * Binds the shulker work house to its registered block-entity type and WorkHouseType.SHULKER; its
 * tick passes straight to the shared WorkHouseBlockEntity tick, so all of its behaviour comes from
 * there.
 */
package com.oblelix.blockentity;

import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ShulkerHouseBlockEntity extends WorkHouseBlockEntity {
    public ShulkerHouseBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.SHULKER_HOUSE.get(), WorkHouseType.SHULKER, pos, blockState);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ShulkerHouseBlockEntity blockEntity) {
        WorkHouseBlockEntity.tick(level, pos, state, blockEntity);
    }
}
