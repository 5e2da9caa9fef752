/*
 * Sets up an item memory through its menu by packets, then puts it into a hopper house and checks
 * that it filters the items the house picks up. Every ItemMemoryUpdatePacket carries the
 * containerId of the server's open menu. The stack is taken from the main hand before the menu
 * closes. drop() spawns loose items just above the house for it to collect while the world ticks.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.HopperHouseBlockEntity;
import com.oblelix.menu.ItemMemoryMenu;
import com.oblelix.network.ItemMemoryUpdatePacket;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class ItemMemoryItemTest {
    @Test
    void memorySetThroughItsMenuFiltersHopperHouse() {
        ServerPlayer player = TestWorld.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ITEM_MEMORY.get()));
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        int id = assertInstanceOf(ItemMemoryMenu.class, player.containerMenu).containerId;
        // Slot 0 gets sticks; the stored count of 1 checked below shows the duplicate in slot 1
        // added no entry.
        PacketDistributor.sendToServer(ItemMemoryUpdatePacket.setSlot(id, 0, new ItemStack(Items.STICK, 5)));
        // A duplicate in another slot is refused.
        PacketDistributor.sendToServer(ItemMemoryUpdatePacket.setSlot(id, 1, new ItemStack(Items.STICK)));
        // After this single toggle, isWhitelist must return false, so the sticks become a
        // blacklist.
        PacketDistributor.sendToServer(ItemMemoryUpdatePacket.toggle(id));
        ItemStack memory = player.getMainHandItem();
        player.closeContainer();
        assertFalse(ItemMemoryItem.isWhitelist(memory));
        assertEquals(1, ItemMemoryItem.getStoredItemCount(memory));

        BlockPos pos = TestWorld.freshPos();
        TestWorld.level().setBlock(pos, ModBlocks.HOPPER_HOUSE.get().defaultBlockState()
                .setValue(MachineHouseBlock.OUTPUT, Direction.UP), Block.UPDATE_ALL);
        HopperHouseBlockEntity hopper = (HopperHouseBlockEntity) TestWorld.level().getBlockEntity(pos);
        ItemEntity sticks = drop(pos.above(), new ItemStack(Items.STICK, 8));
        ItemEntity strings = drop(pos.above(), new ItemStack(Items.STRING, 8));
        // Slot 0 takes the villager stack and MEMORY_SLOT takes a copy of the memory.
        hopper.setItem(0, TestWorld.villager());
        hopper.setItem(HopperHouseBlockEntity.MEMORY_SLOT, memory.copy());
        // 80 ticks at one item per 9 ticks is enough for all 8 strings, since 8 × 9 = 72 ticks.
        TestWorld.host().tick(80);
        // Blacklist of sticks: only string moves, one item every 9 ticks, into the buffer.
        assertEquals(8, sticks.getItem().getCount());
        assertTrue(strings.isRemoved());
        assertEquals(Items.STRING, hopper.getItem(HopperHouseBlockEntity.BUFFER_SLOT_START).getItem());
    }

    private static ItemEntity drop(BlockPos pos, ItemStack stack) {
        // The item is placed at the block centre, 0.2 above the floor of the space over the house.
        ItemEntity entity = new ItemEntity(TestWorld.level(), pos.getX() + 0.5, pos.getY() + 0.2, pos.getZ() + 0.5, stack);
        TestWorld.level().addFreshEntity(entity);
        return entity;
    }
}
