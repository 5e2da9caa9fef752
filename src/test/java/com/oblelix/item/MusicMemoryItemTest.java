/*
 * Runs a music upload the way a client would. The test opens a music memory's menu in recording
 * mode and splits the file into CHUNK_SIZE pieces. Each piece goes out as an
 * UploadMusicChunkPacket with one shared upload id, and then the menu closes and the stack in hand
 * is read. One test checks that a valid mp3 becomes one entry with its duration, format and font
 * colour, plus a stored file whose bytes match. The other checks that bytes that can't be decoded
 * add no entry.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.menu.MusicMemoryMenu;
import com.oblelix.network.UploadMusicChunkPacket;
import com.oblelix.registry.ModItems;
import com.oblelix.util.HouseDataFiles;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class MusicMemoryItemTest {
    private static ItemStack upload(byte[] file) {
        ServerPlayer player = TestWorld.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MUSIC_MEMORY.get()));
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        MusicMemoryMenu menu = assertInstanceOf(MusicMemoryMenu.class, player.containerMenu);
        assertTrue(menu.isRecordingMode());
        UUID uploadId = UUID.randomUUID();
        // Rounds up, so a final partial chunk is still sent; a file of exactly k × CHUNK_SIZE
        // bytes makes k chunks.
        int chunks = (file.length + UploadMusicChunkPacket.CHUNK_SIZE - 1) / UploadMusicChunkPacket.CHUNK_SIZE;
        for (int i = 0; i < chunks; i++) {
            // The last chunk ends at file.length instead of a full CHUNK_SIZE.
            byte[] chunk = Arrays.copyOfRange(file, i * UploadMusicChunkPacket.CHUNK_SIZE,
                    Math.min(file.length, (i + 1) * UploadMusicChunkPacket.CHUNK_SIZE));
            // Each chunk carries the open menu's id, its own index and the total count, a title, a
            // file name with an upper-case extension, and the colour 0xFF123456.
            PacketDistributor.sendToServer(new UploadMusicChunkPacket(menu.containerId, uploadId, "My Song", "My Song.MP3", 0xFF123456, i, chunks, chunk));
        }
        player.closeContainer();
        return player.getMainHandItem();
    }

    @Test
    void uploadedMp3LandsInMemoryWithDuration() throws Exception {
        // 80 frames last 80 * 1152 / 44100 = 2.09 s; their 33,360 bytes make two chunks.
        byte[] file = TestWorld.mp3(80);
        List<MusicMemoryItem.MusicEntry> entries = MusicMemoryItem.getMusicEntries(upload(file));
        assertEquals(1, entries.size());
        MusicMemoryItem.MusicEntry entry = entries.get(0);
        // 2.09 s is stored as 2 whole seconds.
        assertEquals(2L, entry.durationSeconds());
        assertEquals("mp3", entry.format());
        // The stored colour drops the top byte of 0xFF123456, leaving 0x123456, and the format is
        // lower-case although the name ends in .MP3.
        assertEquals(0x123456, entry.fontColor());
        assertTrue(HouseDataFiles.isDjMusicReference(entry.filePath()));
        // The file path is a reference resolved against the level, and the file's bytes must equal
        // the upload exactly.
        assertTrue(Arrays.equals(file, Files.readAllBytes(HouseDataFiles.resolveServerDjMusic(TestWorld.level(), entry.filePath()))));
    }

    @Test
    void undecodableUploadIsRefused() {
        byte[] noise = new byte[3000];
        Arrays.fill(noise, (byte) 0x55);
        assertEquals(0, MusicMemoryItem.getMusicCount(upload(noise)));
    }
}
