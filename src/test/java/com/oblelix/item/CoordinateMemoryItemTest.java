package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.TeleporterHouseBlockEntity;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CoordinateMemoryItemTest {
    @Test
    void pairsTwoStaffedTeleporterHouses() {
        ServerPlayer player = TestWorld.player();
        BlockPos a = TestWorld.freshPos();
        BlockPos b = a.offset(6, 0, 0);
        TeleporterHouseBlockEntity first = TestWorld.place(a, ModBlocks.TELEPORTER_HOUSE.get());
        TeleporterHouseBlockEntity second = TestWorld.place(b, ModBlocks.TELEPORTER_HOUSE.get());
        first.setItem(0, TestWorld.villager());

        TestWorld.rightClick(a, new ItemStack(ModItems.COORDINATE_MEMORY.get()));
        // The same house again, and a house without a villager, keep the recorded source.
        TestWorld.rightClick(a, player.getMainHandItem());
        TestWorld.rightClick(b, player.getMainHandItem());
        assertEquals(a, CoordinateMemoryItem.getTargetPos(player.getMainHandItem()));
        assertFalse(first.hasLink());

        second.setItem(0, TestWorld.villager());
        TestWorld.rightClick(b, player.getMainHandItem());
        assertEquals(b, first.getLinkedPos());
        assertEquals(a, second.getLinkedPos());
        assertFalse(CoordinateMemoryItem.hasTarget(player.getMainHandItem()));
    }

    @Test
    void occupiedMemoryKeepsItsHouseUntilSneakUseClearsIt() {
        ServerPlayer player = TestWorld.player();
        BlockPos a = TestWorld.freshPos();
        BlockPos b = a.offset(3, 0, 0);
        TestWorld.place(a, ModBlocks.HOPPER_HOUSE.get());
        TestWorld.place(b, ModBlocks.MULTI_HOUSE.get());
        TestWorld.rightClick(a, new ItemStack(ModItems.COORDINATE_MEMORY.get()));
        TestWorld.rightClick(b, player.getMainHandItem());
        assertEquals(a, CoordinateMemoryItem.getTargetPos(player.getMainHandItem()));
        assertTrue(CoordinateMemoryItem.targetsBlock(player.getMainHandItem(), ModBlocks.HOPPER_HOUSE.get()));

        player.setShiftKeyDown(true);
        TestWorld.rightClick(b, player.getMainHandItem());
        player.setShiftKeyDown(false);
        assertFalse(CoordinateMemoryItem.hasTarget(player.getMainHandItem()));
    }
}
