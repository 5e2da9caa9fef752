package com.oblelix.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

class HouseDataFilesTest {
    @Test
    void onlyPlainFileNamesPassAsMusicReferences() {
        for (String bad : new String[] {"../x.mp3", "a/b.mp3", "a\\b.mp3", ".hidden.mp3", "c:x.mp3", "", "x".repeat(97)}) {
            assertEquals("", HouseDataFiles.safeDjRelativePath(bad), bad);
            assertFalse(HouseDataFiles.isDjMusicReference("dj:" + bad), bad);
        }
        assertEquals("Song_1-a.mp3", HouseDataFiles.safeDjRelativePath("Song_1-a.mp3"));
        assertEquals("", HouseDataFiles.djFileName("file:Song.mp3"));
        ServerLevel level = TestWorld.level();
        assertThrows(InvalidPathException.class, () -> HouseDataFiles.resolveServerDjMusic(level, "dj:../../level.dat"));
        Path song = HouseDataFiles.resolveServerDjMusic(level, "dj:Song.mp3");
        assertEquals(song.getParent(), HouseDataFiles.resolveServerDjMusic(level, "dj:Other.mp3").getParent());
        assertTrue(song.startsWith(level.getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()));
    }

    @Test
    void uploadPartsJoinInOrderAndLandUnderAPlainName() throws Exception {
        ServerLevel level = TestWorld.level();
        ServerPlayer player = TestWorld.player();
        UUID upload = UUID.randomUUID();
        String clientName = "..\\..\\evil/My Song (live).MP3";
        HouseDataFiles.writeUploadChunk(level, player, upload, clientName, 0, new byte[] {9, 9});
        // Chunk 0 starts the part afresh, later chunks append.
        HouseDataFiles.writeUploadChunk(level, player, upload, clientName, 0, new byte[] {1, 2});
        HouseDataFiles.writeUploadChunk(level, player, upload, clientName, 1, new byte[] {3});
        String reference = HouseDataFiles.finishUploadedDjMusic(level, player, upload, clientName);
        assertEquals("dj:" + upload + "_My_Song__live_.mp3", reference);
        Path stored = HouseDataFiles.resolveServerDjMusic(level, reference);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(stored));
        HouseDataFiles.deleteDjMusic(level, reference);
        assertFalse(Files.exists(stored));
    }

    @Test
    void staleUploadSweepKeepsFreshParts() throws Exception {
        ServerLevel level = TestWorld.level();
        ServerPlayer player = TestWorld.player();
        UUID oldId = UUID.randomUUID(), freshId = UUID.randomUUID();
        HouseDataFiles.writeUploadChunk(level, player, oldId, "old.mp3", 0, new byte[] {1});
        HouseDataFiles.writeUploadChunk(level, player, freshId, "fresh.mp3", 0, new byte[] {1});
        Path root = level.getServer().getWorldPath(LevelResource.ROOT).resolve("oblelix/houses/dj_uploads");
        Path old;
        try (var parts = Files.list(root)) {
            old = parts.filter(p -> p.getFileName().toString().contains(oldId.toString())).findFirst().orElseThrow();
        }
        Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 3_600_000L));
        HouseDataFiles.cleanupStaleUploads(level, 600_000L);
        assertFalse(Files.exists(old));
        try (var parts = Files.list(root)) {
            assertTrue(parts.anyMatch(p -> p.getFileName().toString().contains(freshId.toString())));
        }
        HouseDataFiles.deleteUpload(level, player, freshId, "fresh.mp3");
    }
}
