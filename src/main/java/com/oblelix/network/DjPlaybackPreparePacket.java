/*
 * Defines a payload that sends a prepare id, a block position, music entries and required entry
 * indexes to the client. STREAM_CODEC writes through encode and reads through decode, so the two
 * must keep the same field order. On the client, handle queues
 * DjPlaybackClientHandler.handlePrepare on the main thread.
 */
package com.oblelix.network;

import com.oblelix.client.DjPlaybackClientHandler;
import com.oblelix.item.MusicMemoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DjPlaybackPreparePacket(
    UUID prepareId,
    BlockPos pos,
    List<MusicMemoryItem.MusicEntry> entries,
    List<Integer> requiredIndexes
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DjPlaybackPreparePacket> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("oblelix", "dj_playback_prepare")
    );

    public static final StreamCodec<FriendlyByteBuf, DjPlaybackPreparePacket> STREAM_CODEC = StreamCodec.of(
        (buffer, packet) -> encode(packet, buffer),
        buffer -> decode(buffer)
    );

    /**
     * Both lists are capped at this count when written and again when read, so a list of 60
     * entries arrives as its first 50.
     */
    private static final int MAX_MUSIC_COUNT = 50;
    private static final int MAX_TEXT_LENGTH = 512;
    private static final int MAX_PATH_LENGTH = 4096;

    /**
     * Replaces both lists with unmodifiable copies, so later changes to the caller's lists do not
     * reach the packet.
     */
    public DjPlaybackPreparePacket {
        entries = List.copyOf(entries);
        requiredIndexes = List.copyOf(requiredIndexes);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(DjPlaybackPreparePacket packet, FriendlyByteBuf buffer) {
        buffer.writeUUID(packet.prepareId);
        buffer.writeBlockPos(packet.pos);
        buffer.writeVarInt(Math.min(packet.entries.size(), MAX_MUSIC_COUNT));
        for (int i = 0; i < packet.entries.size() && i < MAX_MUSIC_COUNT; i++) {
            MusicMemoryItem.MusicEntry entry = packet.entries.get(i);
            // Each string is sanitized to the same limit that writeUtf enforces, so an over-long
            // name is cut short instead of making writeUtf throw.
            buffer.writeUtf(sanitize(entry.displayName(), MAX_TEXT_LENGTH), MAX_TEXT_LENGTH);
            buffer.writeUtf(sanitize(entry.fileName(), MAX_TEXT_LENGTH), MAX_TEXT_LENGTH);
            buffer.writeUtf(sanitize(entry.filePath(), MAX_PATH_LENGTH), MAX_PATH_LENGTH);
            buffer.writeUtf(sanitize(entry.format(), MAX_TEXT_LENGTH), MAX_TEXT_LENGTH);
            // Keeps only the low 24 bits, so 0xFF336699 is sent as 0x336699 and the VarInt is
            // never negative.
            buffer.writeVarInt(entry.fontColor() & 0x00FFFFFF);
            buffer.writeVarInt(MusicMemoryItem.sanitizeVolumePercent(entry.volumePercent()));
        }
        buffer.writeVarInt(Math.min(packet.requiredIndexes.size(), MAX_MUSIC_COUNT));
        for (int i = 0; i < packet.requiredIndexes.size() && i < MAX_MUSIC_COUNT; i++) {
            // Negative indexes are written as 0, so -3 arrives as 0; decode does not clamp them
            // again.
            buffer.writeVarInt(Math.max(0, packet.requiredIndexes.get(i)));
        }
    }

    public static DjPlaybackPreparePacket decode(FriendlyByteBuf buffer) {
        UUID prepareId = buffer.readUUID();
        BlockPos pos = buffer.readBlockPos();
        int count = Math.min(buffer.readVarInt(), MAX_MUSIC_COUNT);
        List<MusicMemoryItem.MusicEntry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, so the four strings and two VarInts are read
            // in encode's order; the -1L slot is never sent and is filled here.
            entries.add(new MusicMemoryItem.MusicEntry(
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_PATH_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                -1L,
                buffer.readVarInt(),
                buffer.readVarInt()
            ));
        }
        int requiredCount = Math.min(buffer.readVarInt(), MAX_MUSIC_COUNT);
        List<Integer> requiredIndexes = new ArrayList<>();
        for (int i = 0; i < requiredCount; i++) {
            requiredIndexes.add(buffer.readVarInt());
        }
        return new DjPlaybackPreparePacket(prepareId, pos, entries, requiredIndexes);
    }

    public static void handle(DjPlaybackPreparePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> DjPlaybackClientHandler.handlePrepare(packet));
    }

    private static String sanitize(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        // Null becomes an empty string; otherwise the text is trimmed first and then cut to
        // maxLength characters, so "  abc  " with a limit of 2 becomes "ab".
        return trimmed.length() > maxLength ? trimmed.substring(0, maxLength) : trimmed;
    }
}
