/*
 * Defines the playback state sent to the client: a main position, an origin, up to 64 source
 * positions, stop and play flags, up to 50 entries with one duration each, a start index and
 * offset, a start game time, a cache radius, volume, hearing range and repeat mode. The play,
 * pause, stop and stopSource factories fill in defaults and set the flags, and each of them ends
 * in the canonical constructor. That constructor normalizes the lists and clamps volume, range and
 * repeat mode, so packets built in code and packets built by decode follow the same rules. encode
 * and decode must keep one field order, and handle queues DjPlaybackClientHandler.handle on the
 * main thread.
 */
package com.oblelix.network;

import com.oblelix.blockentity.DjHouseBlockEntity;
import com.oblelix.client.DjPlaybackClientHandler;
import com.oblelix.item.MusicMemoryItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DjPlaybackSyncPacket(
    BlockPos pos,
    BlockPos originPos,
    List<BlockPos> sourcePositions,
    boolean stopAll,
    boolean play,
    List<MusicMemoryItem.MusicEntry> entries,
    List<Long> durationsMillis,
    int startIndex,
    long startPositionMillis,
    long startGameTime,
    int cacheRadius,
    int volumePercent,
    int hearingRange,
    int repeatMode
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DjPlaybackSyncPacket> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("oblelix", "dj_playback_sync")
    );

    public static final StreamCodec<FriendlyByteBuf, DjPlaybackSyncPacket> STREAM_CODEC = StreamCodec.of(
        (buffer, packet) -> encode(packet, buffer),
        buffer -> decode(buffer)
    );

    /**
     * List counts are capped both when written and when read, so sender and receiver agree on how
     * many items follow.
     */
    private static final int MAX_MUSIC_COUNT = 50;
    private static final int MAX_SOURCE_COUNT = 64;
    private static final int MAX_TEXT_LENGTH = 512;
    private static final int MAX_PATH_LENGTH = 4096;

    /**
     * Every construction path, decode included, runs this body. Afterwards sourcePositions is
     * never empty, durationsMillis holds exactly one value of at least 1 per entry, and pos and
     * originPos are immutable.
     */
    public DjPlaybackSyncPacket {
        pos = pos.immutable();
        // A null origin falls back to pos, which has already been made immutable on the line
        // above.
        originPos = originPos == null ? pos : originPos.immutable();
        sourcePositions = normalizeSourcePositions(pos, sourcePositions);
        entries = List.copyOf(entries);
        // This must run after entries is copied, because the duration list is sized to the entry
        // count.
        durationsMillis = normalizeDurations(entries.size(), durationsMillis);
        volumePercent = sanitizeVolumePercent(volumePercent);
        hearingRange = sanitizeHearingRange(hearingRange);
        repeatMode = sanitizeRepeatMode(repeatMode);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The shortest play form uses an empty duration list, which the constructor pads to 1 per
     * entry, plus start index 0, offset 0, start game time 0 and cache radius 0.
     */
    public static DjPlaybackSyncPacket play(BlockPos pos, List<MusicMemoryItem.MusicEntry> entries) {
        return play(pos, entries, List.of(), 0L, 0);
    }

    public static DjPlaybackSyncPacket play(BlockPos pos, BlockPos originPos, List<MusicMemoryItem.MusicEntry> entries) {
        return play(pos, originPos, entries, List.of(), 0L, 0);
    }

    /**
     * Overloads without originPos use pos as the origin, and those without sourcePositions use a
     * one-element list holding pos.
     */
    public static DjPlaybackSyncPacket play(BlockPos pos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, long startGameTime, int cacheRadius) {
        return play(pos, pos, entries, durationsMillis, 0, 0L, startGameTime, cacheRadius);
    }

    public static DjPlaybackSyncPacket play(BlockPos pos, BlockPos originPos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, long startGameTime, int cacheRadius) {
        return play(pos, originPos, entries, durationsMillis, 0, 0L, startGameTime, cacheRadius);
    }

    public static DjPlaybackSyncPacket play(BlockPos pos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius) {
        return play(pos, pos, entries, durationsMillis, startIndex, startPositionMillis, startGameTime, cacheRadius, 0);
    }

    public static DjPlaybackSyncPacket play(BlockPos pos, BlockPos originPos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius) {
        return play(pos, originPos, entries, durationsMillis, startIndex, startPositionMillis, startGameTime, cacheRadius, 0);
    }

    public static DjPlaybackSyncPacket play(BlockPos pos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius, int repeatMode) {
        return play(pos, pos, entries, durationsMillis, startIndex, startPositionMillis, startGameTime, cacheRadius, repeatMode);
    }

    public static DjPlaybackSyncPacket play(BlockPos pos, BlockPos originPos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius, int repeatMode) {
        // Supplies the defaults of volume 100 and hearing range 64, which still pass through the
        // clamps in the full factory.
        return play(pos, originPos, List.of(pos), entries, durationsMillis, startIndex, startPositionMillis, startGameTime, cacheRadius, repeatMode, 100, 64);
    }

    public static DjPlaybackSyncPacket play(BlockPos pos, BlockPos originPos, List<BlockPos> sourcePositions, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius, int repeatMode) {
        return play(pos, originPos, sourcePositions, entries, durationsMillis, startIndex, startPositionMillis, startGameTime, cacheRadius, repeatMode, 100, 64);
    }

    public static DjPlaybackSyncPacket play(BlockPos pos, BlockPos originPos, List<BlockPos> sourcePositions, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius, int repeatMode, int volumePercent, int hearingRange) {
        // Sets stopAll to false and play to true, and passes startGameTime through unchanged.
        return new DjPlaybackSyncPacket(pos, originPos, sourcePositions, false, true, entries, durationsMillis, startIndex, startPositionMillis, startGameTime, cacheRadius, sanitizeVolumePercent(volumePercent), sanitizeHearingRange(hearingRange), sanitizeRepeatMode(repeatMode));
    }

    /**
     * The pause forms store the paused index and position in startIndex and startPositionMillis.
     */
    public static DjPlaybackSyncPacket pause(BlockPos pos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int pausedIndex, long pausedPositionMillis, int cacheRadius) {
        return pause(pos, pos, entries, durationsMillis, pausedIndex, pausedPositionMillis, cacheRadius, 0);
    }

    public static DjPlaybackSyncPacket pause(BlockPos pos, BlockPos originPos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int pausedIndex, long pausedPositionMillis, int cacheRadius) {
        return pause(pos, originPos, entries, durationsMillis, pausedIndex, pausedPositionMillis, cacheRadius, 0);
    }

    public static DjPlaybackSyncPacket pause(BlockPos pos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int pausedIndex, long pausedPositionMillis, int cacheRadius, int repeatMode) {
        return pause(pos, pos, entries, durationsMillis, pausedIndex, pausedPositionMillis, cacheRadius, repeatMode);
    }

    public static DjPlaybackSyncPacket pause(BlockPos pos, BlockPos originPos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int pausedIndex, long pausedPositionMillis, int cacheRadius, int repeatMode) {
        return pause(pos, originPos, List.of(pos), entries, durationsMillis, pausedIndex, pausedPositionMillis, cacheRadius, repeatMode, 100, 64);
    }

    public static DjPlaybackSyncPacket pause(BlockPos pos, BlockPos originPos, List<BlockPos> sourcePositions, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int pausedIndex, long pausedPositionMillis, int cacheRadius, int repeatMode) {
        return pause(pos, originPos, sourcePositions, entries, durationsMillis, pausedIndex, pausedPositionMillis, cacheRadius, repeatMode, 100, 64);
    }

    public static DjPlaybackSyncPacket pause(BlockPos pos, BlockPos originPos, List<BlockPos> sourcePositions, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int pausedIndex, long pausedPositionMillis, int cacheRadius, int repeatMode, int volumePercent, int hearingRange) {
        // Sets play to false and fixes the start game time at 0, so a paused state carries no
        // clock reference.
        return new DjPlaybackSyncPacket(pos, originPos, sourcePositions, false, false, entries, durationsMillis, pausedIndex, pausedPositionMillis, 0L, cacheRadius, sanitizeVolumePercent(volumePercent), sanitizeHearingRange(hearingRange), sanitizeRepeatMode(repeatMode));
    }

    public static DjPlaybackSyncPacket stop(BlockPos pos) {
        return stop(pos, pos);
    }

    public static DjPlaybackSyncPacket stop(BlockPos pos, BlockPos originPos) {
        // Sets stopAll with empty entry and duration lists; the numeric fields get fixed defaults.
        return new DjPlaybackSyncPacket(pos, originPos, List.of(pos), true, false, List.of(), List.of(), 0, 0L, 0L, 0, 100, 64, 0);
    }

    public static DjPlaybackSyncPacket stopSource(BlockPos pos, BlockPos originPos) {
        // Carries the same fields as stop except that stopAll is false, so the receiver can tell
        // the two apart by that flag alone.
        return new DjPlaybackSyncPacket(pos, originPos, List.of(pos), false, false, List.of(), List.of(), 0, 0L, 0L, 0, 100, 64, 0);
    }

    public static void encode(DjPlaybackSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.pos);
        buffer.writeBlockPos(packet.originPos);
        // The written count and the loop use the same cap, so decode reads exactly as many
        // positions as were counted.
        buffer.writeVarInt(Math.min(packet.sourcePositions.size(), MAX_SOURCE_COUNT));
        for (int i = 0; i < packet.sourcePositions.size() && i < MAX_SOURCE_COUNT; i++) {
            buffer.writeBlockPos(packet.sourcePositions.get(i));
        }
        buffer.writeBoolean(packet.stopAll);
        buffer.writeBoolean(packet.play);
        buffer.writeVarInt(Math.min(packet.entries.size(), MAX_MUSIC_COUNT));
        for (int i = 0; i < packet.entries.size() && i < MAX_MUSIC_COUNT; i++) {
            MusicMemoryItem.MusicEntry entry = packet.entries.get(i);
            buffer.writeUtf(sanitize(entry.displayName(), MAX_TEXT_LENGTH), MAX_TEXT_LENGTH);
            buffer.writeUtf(sanitize(entry.fileName(), MAX_TEXT_LENGTH), MAX_TEXT_LENGTH);
            buffer.writeUtf(sanitize(entry.filePath(), MAX_PATH_LENGTH), MAX_PATH_LENGTH);
            buffer.writeUtf(sanitize(entry.format(), MAX_TEXT_LENGTH), MAX_TEXT_LENGTH);
            buffer.writeVarInt(entry.fontColor() & 0x00FFFFFF);
            buffer.writeVarInt(MusicMemoryItem.sanitizeVolumePercent(entry.volumePercent()));
            // get(i) stays in range because the constructor sizes durationsMillis to
            // entries.size(). The duration is written after its entry's other fields.
            buffer.writeVarLong(Math.max(1L, packet.durationsMillis.get(i)));
        }
        // A negative start index, offset, game time or cache radius is written as 0; decode does
        // not clamp these four again.
        buffer.writeVarInt(Math.max(0, packet.startIndex));
        buffer.writeVarLong(Math.max(0L, packet.startPositionMillis));
        buffer.writeVarLong(Math.max(0L, packet.startGameTime));
        buffer.writeVarInt(Math.max(0, packet.cacheRadius));
        buffer.writeVarInt(sanitizeVolumePercent(packet.volumePercent));
        buffer.writeVarInt(sanitizeHearingRange(packet.hearingRange));
        buffer.writeVarInt(sanitizeRepeatMode(packet.repeatMode));
    }

    public static DjPlaybackSyncPacket decode(FriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        BlockPos originPos = buffer.readBlockPos();
        // A count above 64 is cut to 64 on read, matching the cap used in encode.
        int sourceCount = Math.min(buffer.readVarInt(), MAX_SOURCE_COUNT);
        List<BlockPos> sourcePositions = new ArrayList<>();
        for (int i = 0; i < sourceCount; i++) {
            sourcePositions.add(buffer.readBlockPos());
        }
        boolean stopAll = buffer.readBoolean();
        boolean play = buffer.readBoolean();
        int count = Math.min(buffer.readVarInt(), MAX_MUSIC_COUNT);
        List<MusicMemoryItem.MusicEntry> entries = new ArrayList<>();
        List<Long> durationsMillis = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries.add(new MusicMemoryItem.MusicEntry(
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                buffer.readUtf(MAX_PATH_LENGTH),
                buffer.readUtf(MAX_TEXT_LENGTH),
                -1L,
                buffer.readVarInt(),
                buffer.readVarInt()
            ));
            // Each duration is read right after its entry, mirroring how encode interleaves them.
            durationsMillis.add(buffer.readVarLong());
        }
        // Arguments are evaluated left to right, so the trailing reads run in encode's order:
        // index, offset, game time, radius, volume, range, repeat mode.
        return new DjPlaybackSyncPacket(
            pos,
            originPos,
            sourcePositions,
            stopAll,
            play,
            entries,
            durationsMillis,
            buffer.readVarInt(),
            buffer.readVarLong(),
            buffer.readVarLong(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readVarInt()
        );
    }

    public static void handle(DjPlaybackSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> DjPlaybackClientHandler.handle(packet));
    }

    private static String sanitize(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        // Null becomes an empty string; otherwise the text is trimmed before it is cut, so "  abc
        // " with a limit of 2 becomes "ab".
        return trimmed.length() > maxLength ? trimmed.substring(0, maxLength) : trimmed;
    }

    private static List<Long> normalizeDurations(int entryCount, List<Long> durationsMillis) {
        List<Long> normalized = new ArrayList<>();
        for (int i = 0; i < entryCount; i++) {
            // For example, three entries with durations [5000, 0] give [5000, 1, 1], and a null
            // list gives 1 for every entry.
            long duration = durationsMillis != null && i < durationsMillis.size() ? durationsMillis.get(i) : 1L;
            normalized.add(Math.max(1L, duration));
        }
        return List.copyOf(normalized);
    }

    /**
     * Keeps the first occurrence of each non-null position, in input order, and stops once 64 are
     * kept. For example, [A, null, A, B] gives [A, B], while a null or empty input gives
     * [fallback].
     */
    private static List<BlockPos> normalizeSourcePositions(BlockPos fallback, List<BlockPos> sourcePositions) {
        List<BlockPos> normalized = new ArrayList<>();
        if (sourcePositions != null) {
            for (BlockPos sourcePos : sourcePositions) {
                if (sourcePos != null) {
                    BlockPos immutable = sourcePos.immutable();
                    if (!normalized.contains(immutable)) {
                        normalized.add(immutable);
                    }
                }
                if (normalized.size() >= MAX_SOURCE_COUNT) {
                    break;
                }
            }
        }
        if (normalized.isEmpty()) {
            normalized.add(fallback.immutable());
        }
        return List.copyOf(normalized);
    }

    private static int sanitizeRepeatMode(int repeatMode) {
        // Only 1 and 2 are kept; any other value, such as 5 or -1, becomes 0.
        return repeatMode == 1 || repeatMode == 2 ? repeatMode : 0;
    }

    private static int sanitizeVolumePercent(int volumePercent) {
        // Clamps into the volume range set by DjHouseBlockEntity's constants, so out-of-range
        // input is pulled to the nearest bound.
        return Math.max(DjHouseBlockEntity.MIN_PLAYBACK_VOLUME_PERCENT,
                Math.min(DjHouseBlockEntity.MAX_PLAYBACK_VOLUME_PERCENT, volumePercent));
    }

    private static int sanitizeHearingRange(int hearingRange) {
        // Clamps into DjHouseBlockEntity's hearing range in the same way, and both the factories
        // and the constructor call it.
        return Math.max(DjHouseBlockEntity.MIN_HEARING_RANGE,
                Math.min(DjHouseBlockEntity.MAX_HEARING_RANGE, hearingRange));
    }
}
