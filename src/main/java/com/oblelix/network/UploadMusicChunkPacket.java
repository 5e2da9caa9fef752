/*
 * Receives a music file that the client streams in fixed-size chunks from a MusicMemoryMenu in
 * recording mode, and turns it into a track on the music memory item. handle checks each chunk
 * against the open menu, the config switch and the size rules. It keeps per-upload progress in
 * ACTIVE_UPLOADS, keyed by player and upload id, buffers chunks that arrive early, and passes
 * in-order chunks to HouseDataFiles. After the last chunk, the file is finished, its MP3 duration
 * is checked and the track is recorded. Failures go through reject, which drops the progress,
 * deletes partial data and sends a failed result packet.
 */
package com.oblelix.network;

import com.oblelix.ObleLixMod;
import com.oblelix.config.CommonConfig;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.menu.MusicMemoryMenu;
import com.oblelix.registry.ModItems;
import com.oblelix.util.HouseDataFiles;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * containerId must match the player's open menu, and uploadId groups the chunks of one transfer;
 * displayName, fileName, fontColor and totalChunks must be identical on every chunk of that
 * transfer.
 */
public record UploadMusicChunkPacket(int containerId, UUID uploadId, String displayName, String fileName,
                                     int fontColor, int chunkIndex,
                                     int totalChunks, byte[] data) implements CustomPacketPayload {
    public static final Type<UploadMusicChunkPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "upload_music_chunk"));
    public static final StreamCodec<FriendlyByteBuf, UploadMusicChunkPacket> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> encode(buffer, packet), UploadMusicChunkPacket::decode);

    /**
     * 24,576 bytes (24 KiB) per chunk, and every chunk except the last must be exactly this size,
     * so a 100,000-byte file is sent as totalChunks 5: four full chunks and a final one of 1,696
     * bytes.
     */
    public static final int CHUNK_SIZE = 24_576;
    /**
     * 96 MiB, which equals MAX_TOTAL_CHUNKS times CHUNK_SIZE (4,096 × 24,576).
     */
    public static final long MAX_FILE_BYTES = 96L * 1024L * 1024L;
    private static final int MAX_TOTAL_CHUNKS = 4_096;
    private static final int MAX_ACTIVE_UPLOADS_PER_PLAYER = 2;
    /**
     * How far ahead of the next expected chunk an early chunk may be buffered: with nextChunk 3,
     * index 19 is kept and index 20 rejects the upload.
     */
    private static final int MAX_REORDER_WINDOW = 16;
    /**
     * An upload with no accepted chunk for this long is dropped by cleanupExpiredUploads the next
     * time the same player sends any chunk.
     */
    private static final long UPLOAD_TIMEOUT_MILLIS = 60_000L;
    private static final long STALE_PART_MAX_AGE_MILLIS = 10L * 60L * 1000L;

    private static final int MAX_DISPLAY_NAME_LENGTH = 512;
    private static final int MAX_FILE_NAME_LENGTH = 512;

    /**
     * Progress of unfinished uploads for all players; an entry appears on the first accepted chunk
     * and is removed on completion, rejection or timeout.
     */
    private static final ConcurrentMap<UploadKey, UploadState> ACTIVE_UPLOADS = new ConcurrentHashMap<>();

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Names are trimmed and cut to the same limits decode reads with, and the colour keeps only
     * its low 24 RGB bits, e.g. 0xFF112233 becomes 0x112233.
     */
    private static void encode(FriendlyByteBuf buffer, UploadMusicChunkPacket packet) {
        buffer.writeVarInt(packet.containerId);
        buffer.writeUUID(packet.uploadId);
        buffer.writeUtf(sanitize(packet.displayName, MAX_DISPLAY_NAME_LENGTH), MAX_DISPLAY_NAME_LENGTH);
        buffer.writeUtf(sanitize(packet.fileName, MAX_FILE_NAME_LENGTH), MAX_FILE_NAME_LENGTH);
        buffer.writeVarInt(packet.fontColor & 0xFFFFFF);
        buffer.writeVarInt(packet.chunkIndex);
        buffer.writeVarInt(packet.totalChunks);
        buffer.writeByteArray(packet.data);
    }

    /**
     * Reads the fields in the order encode writes them; the index, count and length checks happen
     * later, in handle.
     */
    private static UploadMusicChunkPacket decode(FriendlyByteBuf buffer) {
        return new UploadMusicChunkPacket(
                buffer.readVarInt(),
                buffer.readUUID(),
                buffer.readUtf(MAX_DISPLAY_NAME_LENGTH),
                buffer.readUtf(MAX_FILE_NAME_LENGTH),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readByteArray(CHUNK_SIZE));
    }

    /**
     * Runs as enqueued work; expired uploads are cleared first so they no longer count toward the
     * per-player limit, then come the target and metadata checks, the state lookup, the duplicate
     * and window checks, and finally buffering and writing.
     */
    public static void handle(UploadMusicChunkPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer sender) || !(sender.level() instanceof ServerLevel level)) {
                return;
            }

            UploadKey key = new UploadKey(sender.getUUID(), packet.uploadId);
            cleanupExpiredUploads(level, sender);
            UploadTarget target = getUploadTarget(packet, sender);
            // The menu must still be open in recording mode and its memory stack must accept a
            // recording; otherwise any partial upload for this key is discarded.
            if (target == null || !CommonConfig.ENABLE_CUSTOM_MUSIC_FILES.get() || !target.canRecord()) {
                reject(level, sender, packet, key, target, "house or music memory is unavailable");
                return;
            }

            // Only names ending in .mp3 pass, indices must lie in [0, totalChunks), and only the
            // final chunk may be shorter than CHUNK_SIZE.
            if (!isSupportedMusicFile(packet.fileName)
                || packet.totalChunks <= 0
                || packet.totalChunks > MAX_TOTAL_CHUNKS
                || packet.chunkIndex < 0
                || packet.chunkIndex >= packet.totalChunks
                || packet.data.length <= 0
                || packet.data.length > CHUNK_SIZE
                || packet.chunkIndex + 1 < packet.totalChunks && packet.data.length != CHUNK_SIZE) {
                reject(level, sender, packet, key, target, "invalid upload metadata");
                return;
            }

            UploadState state = ACTIVE_UPLOADS.get(key);
            if (state == null) {
                // The per-player limit is checked only when an unknown upload id appears, so
                // chunks of an upload already in progress are not refused by it.
                if (activeUploadCount(sender.getUUID()) >= MAX_ACTIVE_UPLOADS_PER_PLAYER) {
                    reject(level, sender, packet, key, target, "too many active uploads");
                    return;
                }
                HouseDataFiles.cleanupStaleUploads(level, STALE_PART_MAX_AGE_MILLIS);
                state = new UploadState(
                        packet.fileName, packet.displayName, packet.fontColor, packet.totalChunks);
                ACTIVE_UPLOADS.put(key, state);
            }
            // A chunk whose metadata differs from the first chunk of its upload ends the whole
            // upload; the colour is masked here because UploadState stores it masked.
            if (state.totalChunks != packet.totalChunks || !state.fileName.equals(packet.fileName)
                    || !state.displayName.equals(packet.displayName)
                    || state.fontColor != (packet.fontColor & 0xFFFFFF)) {
                reject(level, sender, packet, key, target, "upload metadata changed during transfer");
                return;
            }
            // Chunks already written or already buffered are dropped with no reply, so a resent
            // chunk is not counted twice in bytesReceived.
            if (packet.chunkIndex < state.nextChunk || state.pendingChunks.containsKey(packet.chunkIndex)) {
                return;
            }
            // bytesReceived counts both buffered and written bytes, so this also caps the file at
            // MAX_FILE_BYTES.
            if (packet.chunkIndex > state.nextChunk + MAX_REORDER_WINDOW
                    || state.bytesReceived + packet.data.length > MAX_FILE_BYTES) {
                reject(level, sender, packet, key, target,
                        "chunk outside reorder window: expected=" + state.nextChunk + ", received=" + packet.chunkIndex);
                return;
            }

            try {
                // lastUpdatedMillis is refreshed only for accepted chunks, and that is what holds
                // off the 60-second timeout.
                state.pendingChunks.put(packet.chunkIndex, packet.data);
                state.bytesReceived += packet.data.length;
                state.lastUpdatedMillis = System.currentTimeMillis();

                // Write out every buffered chunk that now continues the file in order.
                byte[] nextData;
                while ((nextData = state.pendingChunks.remove(state.nextChunk)) != null) {
                    HouseDataFiles.writeUploadChunk(level, sender, packet.uploadId,
                            state.fileName, state.nextChunk, nextData);
                    state.nextChunk++;
                }
                if (state.nextChunk < state.totalChunks) {
                    return;
                }
                // Progress is dropped before finishing so that a later failure or I/O error leaves
                // no entry behind; the removal inside reject then finds nothing.
                ACTIVE_UPLOADS.remove(key);

                String storedFilePath = HouseDataFiles.finishUploadedDjMusic(
                        level, sender, packet.uploadId, state.fileName);
                // A negative value means the file did not decode as MP3 or is too long; the stored
                // file is then deleted and the player is shown the limit.
                long durationSeconds = readAllowedDurationSeconds(level, storedFilePath);
                if (durationSeconds < 0) {
                    HouseDataFiles.deleteDjMusic(level, storedFilePath);
                    sender.displayClientMessage(Component.translatable(
                            "message.oblelix.music_memory.too_long",
                            durationLimitText()), true);
                    sendResult(sender, packet.uploadId, target, false, "", "", "", -1, 0x404040);
                    return;
                }

                // Recording fails if the menu no longer holds a music memory or addMusic returns
                // false; the stored file is then deleted so nothing points at a missing track.
                if (target.record(state.displayName, state.fileName, storedFilePath,
                        durationSeconds, state.fontColor)) {
                    sender.containerMenu.broadcastChanges();
                    sender.inventoryMenu.broadcastChanges();
                    sendResult(sender, packet.uploadId, target, true, state.displayName, state.fileName,
                            storedFilePath, durationSeconds, state.fontColor);
                } else {
                    HouseDataFiles.deleteDjMusic(level, storedFilePath);
                    sendResult(sender, packet.uploadId, target, false, "", "", "", -1, 0x404040);
                }
            } catch (IOException | InvalidPathException exception) {
                ObleLixMod.LOGGER.warn("Music Memory upload failed while saving {}",
                        packet.fileName, exception);
                reject(level, sender, packet, key, target, "I/O failure");
            }
        });
    }

    /**
     * Removes only this player's uploads whose last accepted chunk is older than
     * UPLOAD_TIMEOUT_MILLIS and deletes their partial data; other players' stale entries wait
     * until those players send a chunk.
     */
    private static void cleanupExpiredUploads(ServerLevel level, ServerPlayer player) {
        long cutoff = System.currentTimeMillis() - UPLOAD_TIMEOUT_MILLIS;
        ACTIVE_UPLOADS.entrySet().removeIf(entry -> {
            if (!entry.getKey().playerId.equals(player.getUUID())
                    || entry.getValue().lastUpdatedMillis >= cutoff) {
                return false;
            }
            HouseDataFiles.deleteUpload(level, player, entry.getKey().uploadId,
                    entry.getValue().fileName);
            return true;
        });
    }

    private static long activeUploadCount(UUID playerId) {
        return ACTIVE_UPLOADS.keySet().stream()
                .filter(key -> key.playerId.equals(playerId))
                .count();
    }

    /**
     * Shared by every failure path: it removes the progress entry, deletes whatever was written
     * for this upload id, logs the reason, and sends a failed result with empty names, duration -1
     * and colour 0x404040.
     */
    private static void reject(
            ServerLevel level,
            ServerPlayer player,
            UploadMusicChunkPacket packet,
            UploadKey key,
            UploadTarget target,
            String reason) {
        ACTIVE_UPLOADS.remove(key);
        HouseDataFiles.deleteUpload(level, player, packet.uploadId, packet.fileName);
        ObleLixMod.LOGGER.warn("Rejected Music Memory upload {} from {}: {}",
                packet.uploadId, player.getGameProfile().getName(), reason);
        sendResult(player, packet.uploadId, target, false, "", "", "", -1, 0x404040);
    }

    private static void sendResult(
            ServerPlayer player,
            UUID uploadId,
            UploadTarget target,
            boolean success,
            String displayName,
            String fileName,
            String filePath,
            long durationSeconds,
            int fontColor) {
        // When no valid menu was found, the reply still needs a hand, so MAIN_HAND is used.
        InteractionHand hand = target == null ? InteractionHand.MAIN_HAND : target.hand();
        PacketDistributor.sendToPlayer(player, new MusicMemoryUploadResultPacket(
                uploadId, success, hand, displayName, fileName, filePath, durationSeconds, fontColor));
    }

    /**
     * Returns a target only when the player's open menu is a MusicMemoryMenu with the packet's
     * containerId and is in recording mode, and null otherwise.
     */
    private static UploadTarget getUploadTarget(UploadMusicChunkPacket packet, ServerPlayer sender) {
        if (sender.containerMenu instanceof MusicMemoryMenu menu
                && sender.containerMenu.containerId == packet.containerId
                && menu.isRecordingMode()) {
            return new UploadTarget(menu, menu.getHand());
        }

        return null;
    }

    private static boolean isSupportedMusicFile(String fileName) {
        // The check ignores case, so track.MP3 passes; the content itself is checked only after
        // the upload.
        return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".mp3");
    }

    /**
     * Returns the duration in seconds, or -1 when the file is not decodable MP3, the duration is
     * negative, or it is not strictly below MAX_MP3_DURATION_SECONDS, so a track exactly at the
     * limit is refused.
     */
    private static long readAllowedDurationSeconds(ServerLevel level, String storedFilePath) throws IOException {
        Path path = HouseDataFiles.resolveServerDjMusic(level, storedFilePath);
        if (!HouseDataFiles.isDecodableMp3(path)) {
            return -1;
        }
        long seconds = HouseDataFiles.readMp3DurationSeconds(path);
        return seconds >= 0 && seconds < CommonConfig.MAX_MP3_DURATION_SECONDS.get() ? seconds : -1;
    }

    /**
     * Formats the limit as minutes:seconds, e.g. 330 gives "5:30" and 65 gives "1:05".
     */
    private static String durationLimitText() {
        int seconds = CommonConfig.MAX_MP3_DURATION_SECONDS.get();
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String sanitize(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.length() > maxLength ? trimmed.substring(0, maxLength) : trimmed;
    }

    private record UploadKey(UUID playerId, UUID uploadId) {
    }

    /**
     * Pairs the menu with the hand it was opened from; both checks re-read the memory stack from
     * the menu each time, so a swapped item is noticed when recording.
     */
    private record UploadTarget(MusicMemoryMenu musicMemoryMenu, InteractionHand hand) {
        private boolean canRecord() {
            ItemStack memory = musicMemoryMenu.getMemoryStack();
            return memory.is(ModItems.MUSIC_MEMORY.get()) && MusicMemoryItem.canRecord(memory);
        }

        private boolean record(
                String displayName,
                String fileName,
                String filePath,
                long durationSeconds,
                int fontColor) {
            ItemStack memory = musicMemoryMenu.getMemoryStack();
            return memory.is(ModItems.MUSIC_MEMORY.get())
                    && MusicMemoryItem.addMusic(
                    memory, displayName, fileName, filePath, durationSeconds, fontColor);
        }
    }

    /**
     * Mutable progress of one upload, accessed only from the work that handle enqueues.
     */
    private static final class UploadState {
        private final String fileName;
        private final String displayName;
        private final int totalChunks;
        private final int fontColor;
        /**
         * Chunks that arrived ahead of nextChunk, keyed by index, held until the gap before them
         * is filled.
         */
        private final Map<Integer, byte[]> pendingChunks = new HashMap<>();
        /**
         * Index of the next chunk to write; every chunk below it has already been passed to
         * writeUploadChunk.
         */
        private int nextChunk;
        private long bytesReceived;
        private long lastUpdatedMillis;

        private UploadState(String fileName, String displayName, int fontColor, int totalChunks) {
            this.fileName = fileName;
            this.displayName = displayName;
            this.totalChunks = totalChunks;
            this.fontColor = fontColor & 0xFFFFFF;
            this.lastUpdatedMillis = System.currentTimeMillis();
        }
    }
}
