package com.oblelix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.oblelix.TestWorld;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.network.MusicMemoryUpdatePacket;
import com.oblelix.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class MusicMemoryMenuTest {
    @Test
    void playlistEditsReachTheHeldMemory() {
        ServerPlayer player = TestWorld.player();
        ItemStack memory = new ItemStack(ModItems.MUSIC_MEMORY.get());
        for (String name : List.of("a.mp3", "b.mp3", "c.mp3")) {
            MusicMemoryItem.addMusic(memory, name, "dj:" + name);
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, memory);
        player.setShiftKeyDown(true);
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        MusicMemoryMenu menu = assertInstanceOf(MusicMemoryMenu.class, player.containerMenu);
        assertFalse(menu.isRecordingMode());
        int id = menu.containerId;

        PacketDistributor.sendToServer(new MusicMemoryUpdatePacket(id, 2, 2));   // select c
        PacketDistributor.sendToServer(new MusicMemoryUpdatePacket(id, 0, 2));   // move c up
        PacketDistributor.sendToServer(new MusicMemoryUpdatePacket(id, 3, 0));   // remove a
        PacketDistributor.sendToServer(MusicMemoryUpdatePacket.rename(id, 1, "  Bee  "));
        ItemStack held = player.getMainHandItem();
        List<MusicMemoryItem.MusicEntry> entries = MusicMemoryItem.getMusicEntries(held);
        assertEquals(List.of("c.mp3", "Bee"), entries.stream().map(MusicMemoryItem.MusicEntry::displayName).toList());
        // The selection follows its song through the move and the removal.
        assertEquals(0, MusicMemoryItem.getSelectedMusic(held));
        player.closeContainer();
    }
}
