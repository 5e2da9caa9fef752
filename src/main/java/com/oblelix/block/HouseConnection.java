/*
 * Static helpers that resend a block's current state through sendBlockUpdated with UPDATE_ALL; the
 * class cannot be instantiated.
 */
package com.oblelix.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class HouseConnection {
    private HouseConnection() {
    }

    public static void refresh(Level level, BlockPos pos, BlockState state) {
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
    }

    public static void clear(Level level, BlockPos pos, BlockState state) {
        // Does nothing beyond refresh.
        refresh(level, pos, state);
    }
}
