/*
 * Client side of the DJ playback protocol. Sync packets are routed to DjMusicPlayer as play, pause
 * or stop. Prepare packets start a background thread that polls the local cache until the required
 * music files exist or a timeout passes, then send a ready reply from the main thread. File chunk
 * packets are checked and appended to a .part file, which is moved into the cache once the last
 * chunk arrives. That cached file is what the prepare wait looks for.
 */
package com.oblelix.client;

import com.oblelix.ObleLixMod;
import com.oblelix.client.sound.DjMusicPlayer;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.network.DjMusicFileChunkPacket;
import com.oblelix.network.DjPlaybackPreparePacket;
import com.oblelix.network.DjPlaybackReadyPacket;
import com.oblelix.network.DjPlaybackSyncPacket;
import com.oblelix.util.HouseDataFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DjPlaybackClientHandler {
    /**
     * Together these make a prepare wait check every 50 ms for up to 10 s, about 200 checks,
     * before giving up.
     */
    private static final long PREPARE_WAIT_TIMEOUT_MILLIS = 10_000L;
    private static final long PREPARE_WAIT_POLL_MILLIS = 50L;
    /**
     * An entry exists only from a file's chunk 0 until it completes, is rejected or fails on I/O;
     * it is keyed by the sanitized relative name.
     */
    private static final ConcurrentMap<String, DownloadState> DOWNLOADS = new ConcurrentHashMap<>();

    private DjPlaybackClientHandler() {
    }

    public static void handle(DjPlaybackSyncPacket packet) {
        ObleLixMod.LOGGER.trace(
                "DJ client sync received: pos={}, origin={}, play={}, stopAll={}, entries={}, index={}, startPos={}ms, "
                        + "startGameTime={}, cacheRadius={}, volume={}%, hearingRange={}, sources={}",
                packet.pos(),
                packet.originPos(),
                packet.play(),
                packet.stopAll(),
                packet.entries().size(),
                packet.startIndex(),
                packet.startPositionMillis(),
                packet.startGameTime(),
                packet.cacheRadius(),
                packet.volumePercent(),
                packet.hearingRange(),
                packet.sourcePositions()
        );
        // A play packet starts playback. A non-play packet with entries pauses at the given
        // position, and one with no entries is a stop that passes stopAll through.
        if (packet.play()) {
            DjMusicPlayer.playFromNetwork(packet.pos(), packet.originPos(), packet.sourcePositions(), packet.entries(), packet.durationsMillis(),
                    packet.startIndex(), packet.startPositionMillis(), packet.startGameTime(), packet.cacheRadius(),
                    packet.repeatMode(), packet.volumePercent(), packet.hearingRange());
        } else if (!packet.entries().isEmpty()) {
            DjMusicPlayer.pauseFromNetwork(packet.pos(), packet.originPos(), packet.sourcePositions(), packet.entries(), packet.durationsMillis(),
                    packet.startIndex(), packet.startPositionMillis(), packet.cacheRadius(), packet.repeatMode(),
                    packet.volumePercent(), packet.hearingRange());
        } else {
            DjMusicPlayer.stopFromNetwork(packet.pos(), packet.originPos(), packet.stopAll());
        }
    }

    public static void handlePrepare(DjPlaybackPreparePacket packet) {
        ObleLixMod.LOGGER.debug(
                "DJ client prepare received: pos={}, prepareId={}, entries={}, required={}",
                packet.pos(),
                packet.prepareId(),
                packet.entries().size(),
                packet.requiredIndexes()
        );
        // The wait can block for up to the timeout, so it runs on its own daemon thread, which
        // does not keep the JVM alive on exit.
        Thread thread = new Thread(() -> {
            boolean ready = waitForCachedMusic(packet.entries(), packet.requiredIndexes());
            ObleLixMod.LOGGER.debug(
                    "DJ client prepare result: pos={}, prepareId={}, ready={}",
                    packet.pos(),
                    packet.prepareId(),
                    ready
            );
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null) {
                // The reply is queued on the client thread with execute, so the packet is sent
                // from there rather than from the worker.
                minecraft.execute(() -> PacketDistributor.sendToServer(new DjPlaybackReadyPacket(packet.prepareId(), packet.pos(), ready)));
            }
        }, "ObleLix DJ Prepare");
        thread.setDaemon(true);
        thread.start();
    }

    public static void handleFileChunk(DjMusicFileChunkPacket packet) {
        String fileName = HouseDataFiles.safeDjRelativePath(packet.fileName());
        // Every chunk except the last one must be full-sized.
        if (fileName.isBlank() || packet.chunkIndex() < 0 || packet.totalChunks() <= 0
                || packet.totalChunks() > DjMusicFileChunkPacket.MAX_TOTAL_CHUNKS
                || packet.chunkIndex() >= packet.totalChunks()
                || packet.data().length <= 0
                || packet.data().length > DjMusicFileChunkPacket.CHUNK_SIZE
                || (packet.chunkIndex() + 1 < packet.totalChunks()
                && packet.data().length != DjMusicFileChunkPacket.CHUNK_SIZE)) {
            return;
        }
        try {
            Path root = DjMusicPlayer.clientDjCacheRoot();
            Files.createDirectories(root);
            // Normalizing and then checking startsWith keeps the target inside the cache root, so
            // a name whose .. segments leave it is dropped.
            Path target = root.resolve(fileName).normalize();
            if (!target.startsWith(root)) {
                return;
            }
            DownloadState existingDownload = DOWNLOADS.get(fileName);
            // A file already cached with no transfer in progress is kept and the chunk ignored, so
            // a re-sent file is not rewritten.
            if (existingDownload == null && Files.isRegularFile(target)) {
                return;
            }
            Path temp = root.resolve(fileName + ".part").normalize();
            if (!temp.startsWith(root)) {
                return;
            }
            Files.createDirectories(target.getParent());
            DownloadState state = existingDownload;
            // Chunk 0 always starts over: it creates fresh state and truncates any leftover .part
            // file, replacing an unfinished transfer of the same name.
            if (packet.chunkIndex() == 0) {
                state = new DownloadState(packet.totalChunks());
                DOWNLOADS.put(fileName, state);
                Files.write(temp, packet.data(), StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            } else if (state == null || state.nextChunk != packet.chunkIndex() || state.totalChunks != packet.totalChunks()) {
                // Any out-of-order, repeated or mismatched chunk aborts the whole transfer and
                // deletes the partial file, so the sender must restart from chunk 0.
                rejectDownload(fileName, temp);
                return;
            } else {
                Files.write(temp, packet.data(), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
            state.nextChunk++;
            state.bytesReceived += packet.data().length;
            // The total is checked after appending; a transfer over the limit has its .part file
            // deleted.
            if (state.bytesReceived > DjMusicFileChunkPacket.MAX_FILE_BYTES) {
                rejectDownload(fileName, temp);
                return;
            }
            // On the last chunk the entry is removed before the move, and REPLACE_EXISTING lets
            // the finished file overwrite a cached file of the same name.
            if (state.nextChunk >= state.totalChunks) {
                DOWNLOADS.remove(fileName);
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                ObleLixMod.LOGGER.debug(
                        "DJ client cached file complete: {} chunks={} path={}",
                        fileName,
                        packet.totalChunks(),
                        target
                );
            }
        } catch (IOException ignored) {
            // An I/O failure drops the state, so later chunks are rejected until a new chunk 0
            // arrives. The .part file stays until that restart truncates it.
            DOWNLOADS.remove(fileName);
            ObleLixMod.LOGGER.warn("DJ client failed to cache file {}", fileName, ignored);
        }
    }

    /**
     * Deletion errors are ignored; once the state is removed, later chunks of this transfer fail
     * the missing-state check.
     */
    private static void rejectDownload(String fileName, Path temp) {
        DOWNLOADS.remove(fileName);
        try {
            Files.deleteIfExists(temp);
        } catch (IOException ignored) {
        }
        ObleLixMod.LOGGER.warn("DJ client rejected invalid file transfer {}", fileName);
    }

    /**
     * Returns false at once for any required index outside entries or an invalid cache path.
     * Entries that are not DJ music references need no local file and are skipped, so a list with
     * none collected is ready immediately. Otherwise it polls until every collected file exists or
     * the deadline passes.
     */
    private static boolean waitForCachedMusic(List<MusicMemoryItem.MusicEntry> entries, List<Integer> requiredIndexes) {
        List<Path> requiredFiles = new ArrayList<>();
        for (int index : requiredIndexes) {
            if (index < 0 || index >= entries.size()) {
                ObleLixMod.LOGGER.warn("DJ client prepare invalid required index {} for {} entries", index, entries.size());
                return false;
            }
            MusicMemoryItem.MusicEntry entry = entries.get(index);
            if (!HouseDataFiles.isDjMusicReference(entry.filePath())) {
                continue;
            }
            try {
                Path path = cachedMusicPath(entry.filePath());
                if (path != null) {
                    requiredFiles.add(path);
                }
            } catch (InvalidPathException ignored) {
                ObleLixMod.LOGGER.warn("DJ client prepare invalid cache path for {}", entry.filePath());
                return false;
            }
        }
        if (requiredFiles.isEmpty()) {
            ObleLixMod.LOGGER.debug("DJ client prepare has no required local files");
            return true;
        }
        // Wall-clock deadline; the check after the loop catches a file that arrived during the
        // last sleep.
        long deadline = System.currentTimeMillis() + PREPARE_WAIT_TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            if (hasAllFiles(requiredFiles)) {
                return true;
            }
            try {
                Thread.sleep(PREPARE_WAIT_POLL_MILLIS);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag and reports not ready.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        boolean ready = hasAllFiles(requiredFiles);
        if (!ready) {
            ObleLixMod.LOGGER.warn("DJ client prepare timed out waiting for files: {}", requiredFiles);
        }
        return ready;
    }

    private static boolean hasAllFiles(List<Path> files) {
        for (Path file : files) {
            if (!Files.isRegularFile(file)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a DJ reference to its path in the cache, or returns null when the reference gives no
     * file name or resolves outside the root.
     */
    private static Path cachedMusicPath(String reference) {
        String fileName = HouseDataFiles.djFileName(reference);
        if (fileName.isBlank()) {
            return null;
        }
        Path root = DjMusicPlayer.clientDjCacheRoot();
        Path target = root.resolve(fileName).toAbsolutePath().normalize();
        return target.startsWith(root) ? target : null;
    }

    /**
     * Progress of one chunked download: nextChunk is the index expected next, and bytesReceived is
     * the running total checked against MAX_FILE_BYTES.
     */
    private static final class DownloadState {
        private final int totalChunks;
        private int nextChunk;
        private long bytesReceived;

        private DownloadState(int totalChunks) {
            this.totalChunks = totalChunks;
        }
    }
}
