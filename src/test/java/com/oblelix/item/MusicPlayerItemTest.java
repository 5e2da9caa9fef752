/*
 * Checks that a music player opens a machine house menu in music-player mode, and that
 * shift-clicking a music memory from the inventory stores it inside the player item. The inventory
 * is cleared and slot 0 selected first, so slot 9 and the main hand hold known stacks.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class MusicPlayerItemTest {
    @Test
    void playerMenuHoldsAMusicMemory() {
        ServerPlayer player = TestWorld.player();
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        ItemStack memory = new ItemStack(ModItems.MUSIC_MEMORY.get());
        // One song is added, so the count read back through the player item should be 1.
        MusicMemoryItem.addMusic(memory, "song.mp3", "dj:song.mp3");
        player.getInventory().setItem(9, memory);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MUSIC_PLAYER.get()));
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        MachineHouseMenu menu = assertInstanceOf(MachineHouseMenu.class, player.containerMenu);
        assertTrue(menu.isMusicPlayer());

        // A QUICK_MOVE click on menu slot 1 is a shift-click, and it must move the memory out of
        // inventory slot 9, as checked next.
        menu.clicked(1, 0, ClickType.QUICK_MOVE, player);
        assertTrue(player.getInventory().getItem(9).isEmpty());
        ItemStack musicPlayer = player.getMainHandItem();
        assertEquals(1, MusicMemoryItem.getMusicCount(MusicPlayerItem.getMemory(musicPlayer)));
        player.closeContainer();
    }
}
