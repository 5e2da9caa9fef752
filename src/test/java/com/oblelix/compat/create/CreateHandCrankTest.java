/*
 * Checks that ten turns of a Create hand crank spawn a wandering trader on a nearby seat, and that
 * this happens only while the mod list reports Create as loaded. The test builds a vertical cog, a
 * crank facing up on top of it, and a seat beside the cog. It turns the crank through TestWorld
 * right-clicks and reads outcomes from the client messages the host collects. The loaded flag is
 * switched on only for the turns and reset in a finally block, so a failed assertion does not
 * leave it set for later tests.
 */
package com.oblelix.compat.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import standin.Host;

class CreateHandCrankTest {
    @Test
    void tenTurnsOfTheCrankSeatAContraptionTraderOnlyWhileCreateIsLoaded() {
        Host host = TestWorld.host();
        ServerLevel level = host.level();
        BlockPos crank = TestWorld.freshPos().above();
        // The seat is one block east of the cog, at the cog's height.
        BlockPos seat = crank.offset(1, -1, 0);
        level.setBlock(crank.below(), AllBlocks.COGWHEEL.get().defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y), Block.UPDATE_ALL);
        level.setBlock(crank, AllBlocks.HAND_CRANK.get().defaultBlockState().setValue(DirectionalKineticBlock.FACING, Direction.UP), Block.UPDATE_ALL);
        level.setBlock(seat, new SeatBlock(BlockBehaviour.Properties.of()).defaultBlockState(), Block.UPDATE_ALL);
        // The progress message with argument 10 must not be the latest message after the click
        // made while Create is off.
        Component progress = Component.translatable("message.oblelix.contraption_trader.progress", 10);

        TestWorld.rightClick(crank, ItemStack.EMPTY);
        // Either no message arrived at all or the last one is something else, so that click did
        // not count toward a trader.
        assertTrue(host.clientMessages.isEmpty() || !progress.equals(host.clientMessages.getLast()));
        ModList.setLoaded("create", true);
        try {
            // Ten turns made while Create counts as loaded are enough for the trader to appear.
            for (int i = 0; i < 10; i++) {
                TestWorld.rightClick(crank, ItemStack.EMPTY);
            }
            // getFirst throws if no trader stands within a block of the seat, so this line also
            // asserts that one spawned.
            WanderingTrader trader = level.getEntitiesOfClass(WanderingTrader.class, new AABB(seat).inflate(1)).getFirst();
            assertTrue(SeatBlock.isSeatOccupied(level, seat));
            assertEquals(Component.translatable("message.oblelix.contraption_trader.spawned"), host.clientMessages.getLast());
            // With a second free seat the next turn meets the world-wide cooldown of 40 minutes.
            level.setBlock(crank.offset(-1, -1, 0), level.getBlockState(seat), Block.UPDATE_ALL);
            TestWorld.rightClick(crank, ItemStack.EMPTY);
            // The cooldown message carries 40 and 0, and the trader count stays at 1.
            assertEquals(Component.translatable("message.oblelix.contraption_trader.cooldown", 40L, 0L), host.clientMessages.getLast());
            assertEquals(1, level.getEntitiesOfClass(WanderingTrader.class, new AABB(seat).inflate(1)).size());
            // The trader is discarded inside the try so it does not remain in the world for other
            // tests.
            trader.discard();
        } finally {
            ModList.setLoaded("create", false);
        }
    }
}
