/*
 * Checks that logging out clears the client's pending moving-house exports. A chunk for an export
 * entered before logout is written to its file, but a chunk for an export dropped by logging out
 * creates no file.
 */
package com.oblelix.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.network.MovingHouseFileDownloadPacket;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Host;

class MovingHouseFileClientTest {
    @Test
    void loggingOutDropsPendingExportsSoLateChunksWriteNothing() throws Exception {
        Host host = TestWorld.host();
        // A temporary directory holds the export files, so the checks see only files this test
        // writes.
        Path dir = Files.createTempDirectory("exports");
        // The save dialog needs a desktop, so the pending exports are entered as beginExport does.
        UUID kept = pendingExport(dir.resolve("kept.vhouse"));
        // The chunk sent to the player reaches the client's download handler, which writes the
        // file for the export still pending.
        PacketDistributor.sendToPlayer(host.player(), new MovingHouseFileDownloadPacket(kept, 0, 1, new byte[] {1, 2, 3}));
        assertTrue(Files.exists(dir.resolve("kept.vhouse")));

        UUID dropped = pendingExport(dir.resolve("dropped.vhouse"));
        // Logging out and back in between entering the export and sending its chunk is the case
        // under test.
        host.logOut();
        host.logIn();
        PacketDistributor.sendToPlayer(host.player(), new MovingHouseFileDownloadPacket(dropped, 0, 1, new byte[] {1, 2, 3}));
        assertFalse(Files.exists(dir.resolve("dropped.vhouse")));
    }

    @SuppressWarnings("unchecked")
    private static UUID pendingExport(Path path) throws Exception {
        // Reaches the private DOWNLOADS map and the nested DownloadState class by reflection. It
        // builds a state from its Path constructor and stores it under a random UUID, the id the
        // download packets carry.
        Field downloads = MovingHouseFileClient.class.getDeclaredField("DOWNLOADS");
        downloads.setAccessible(true);
        Constructor<?> state = Class.forName(MovingHouseFileClient.class.getName() + "$DownloadState").getDeclaredConstructor(Path.class);
        state.setAccessible(true);
        UUID id = UUID.randomUUID();
        ((Map<UUID, Object>) downloads.get(null)).put(id, state.newInstance(path));
        return id;
    }
}
