/*
 * Applies a server's upload result on the client. A successful upload is recorded on the music
 * memory held in the packet's hand, and the screen is then told the outcome.
 */
package com.oblelix.client;

import com.oblelix.client.screen.MusicMemoryScreen;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.network.MusicMemoryUploadResultPacket;
import com.oblelix.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public final class MusicMemoryUploadClientHandler {
    private MusicMemoryUploadClientHandler() {}

    public static void handle(MusicMemoryUploadResultPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (packet.success() && minecraft.player != null) {
            ItemStack memory = minecraft.player.getItemInHand(packet.hand());
            if (memory.is(ModItems.MUSIC_MEMORY.get())) {
                // Matching on file path keeps a repeated result from adding the same track twice.
                boolean alreadySynced = MusicMemoryItem.getMusicEntries(memory).stream()
                        .anyMatch(entry -> entry.filePath().equals(packet.filePath()));
                if (!alreadySynced) {
                    MusicMemoryItem.addMusic(memory, packet.displayName(), packet.fileName(), packet.filePath(),
                            packet.durationSeconds(), packet.fontColor());
                }
            }
        }
        // Runs on failure too, and when there is no player or no music memory in hand, so the
        // screen always learns the outcome.
        MusicMemoryScreen.handleUploadResult(packet.uploadId(), packet.success());
    }
}
