package com.oblelix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.item.ItemMemoryItem;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.ItemMemoryMenu;
import com.oblelix.registry.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class ItemMemoryUpdatePacketTest {
    /** A client edit of the held item memory reaches the server's menu with its stack and custom data intact. */
    @Test
    void sentTemplateIsStoredInTheServerSideMemory() {
        ServerPlayer player = TestWorld.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ITEM_MEMORY.get()));
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        ItemMemoryMenu menu = (ItemMemoryMenu) player.containerMenu;
        ItemStack villager = PackedVillagerItem.createPresetVillagerStack(ModItems.PACKED_VILLAGER.get(),
                null, ResourceLocation.parse("minecraft:librarian"), false);
        villager.setCount(5);

        PacketDistributor.sendToServer(ItemMemoryUpdatePacket.setSlot(menu.containerId, 3, villager));
        ItemStack stored = ItemMemoryItem.getStoredItem(player.getMainHandItem(), 3, player.registryAccess());
        assertTrue(ItemStack.isSameItemSameComponents(villager, stored));
        assertEquals(1, stored.getCount());

        PacketDistributor.sendToServer(ItemMemoryUpdatePacket.toggle(menu.containerId));
        PacketDistributor.sendToServer(ItemMemoryUpdatePacket.setSlot(menu.containerId + 1, 4, villager));
        assertTrue(ItemMemoryItem.getStoredItem(player.getMainHandItem(), 4, player.registryAccess()).isEmpty());
        assertEquals(!ItemMemoryItem.isWhitelist(new ItemStack(ModItems.ITEM_MEMORY.get())), menu.isWhitelist());
    }
}
