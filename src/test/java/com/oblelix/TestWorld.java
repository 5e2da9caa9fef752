package com.oblelix;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import standin.Host;

/** Shared steps of the tests: the started host, a spot of its own for each test, placing and right-clicking. */
public final class TestWorld {
    private static final AtomicInteger NEXT_SPOT = new AtomicInteger();

    private TestWorld() {
    }

    public static Host host() {
        return Host.start();
    }

    public static ServerLevel level() {
        return host().level();
    }

    public static ServerPlayer player() {
        return host().player();
    }

    /** A spot 64 blocks away from every other test's, so tests sharing the one host don't meet. */
    public static BlockPos freshPos() {
        return new BlockPos(NEXT_SPOT.incrementAndGet() * 64, 64, 0);
    }

    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> T place(BlockPos pos, Block block) {
        level().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return (T) level().getBlockEntity(pos);
    }

    /** The player stands beside pos and right-clicks its top face holding the given stack. */
    public static InteractionResult rightClick(BlockPos pos, ItemStack held) {
        ServerPlayer player = player();
        player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 1.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return player.gameMode.useItemOn(InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
