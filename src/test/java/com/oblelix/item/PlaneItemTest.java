/*
 * Checks that the plane strips an oak log into a stripped oak log while keeping its X axis, and
 * that on stone it returns PASS and leaves the block as it was.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import org.junit.jupiter.api.Test;

class PlaneItemTest {
    @Test
    void planeStripsLogsAlongTheirAxisAndPassesOnOtherBlocks() {
        BlockPos log = TestWorld.freshPos();
        // An X-axis log, so a stripped block with any other axis would fail the equality below.
        TestWorld.level().setBlock(log, Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X), Block.UPDATE_ALL);
        TestWorld.rightClick(log, new ItemStack(ModItems.PLANE.get()));
        assertEquals(Blocks.STRIPPED_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X),
                TestWorld.level().getBlockState(log));

        // Two blocks along X, clear of the log just stripped.
        BlockPos stone = log.offset(2, 0, 0);
        TestWorld.place(stone, Blocks.STONE);
        assertEquals(InteractionResult.PASS, TestWorld.rightClick(stone, new ItemStack(ModItems.PLANE.get())));
        assertEquals(Blocks.STONE, TestWorld.level().getBlockState(stone).getBlock());
    }
}
