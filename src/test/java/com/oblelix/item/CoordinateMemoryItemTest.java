/*
 * Checks that a coordinate memory records the first house it is used on, ignores a second house
 * while it holds a record, and clears on a sneaking use. Each step passes the stack now in the
 * main hand back into rightClick, so the record carries from one click to the next.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CoordinateMemoryItemTest {
    @Test
    void occupiedMemoryKeepsItsHouseUntilSneakUseClearsIt() {
        ServerPlayer player = TestWorld.player();
        BlockPos a = TestWorld.freshPos();
        // b is three blocks east of a and holds a different house type, so targetsBlock can tell
        // which house was recorded.
        BlockPos b = a.offset(3, 0, 0);
        TestWorld.place(a, ModBlocks.HOPPER_HOUSE.get());
        TestWorld.place(b, ModBlocks.MULTI_HOUSE.get());
        TestWorld.rightClick(a, new ItemStack(ModItems.COORDINATE_MEMORY.get()));
        TestWorld.rightClick(b, player.getMainHandItem());
        assertEquals(a, CoordinateMemoryItem.getTargetPos(player.getMainHandItem()));
        assertTrue(CoordinateMemoryItem.targetsBlock(player.getMainHandItem(), ModBlocks.HOPPER_HOUSE.get()));

        player.setShiftKeyDown(true);
        // The sneaking use on b clears the target instead of recording b.
        TestWorld.rightClick(b, player.getMainHandItem());
        player.setShiftKeyDown(false);
        assertFalse(CoordinateMemoryItem.hasTarget(player.getMainHandItem()));
    }
}
