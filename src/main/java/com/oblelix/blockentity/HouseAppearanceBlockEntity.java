/*
 * Lets a block entity expose and replace an optional camouflage block state.
 */
package com.oblelix.blockentity;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface HouseAppearanceBlockEntity {
    @Nullable
    BlockState getCamouflageState();

    void setCamouflageState(@Nullable BlockState camouflageState);
}
