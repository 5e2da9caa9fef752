/*
 * Carries DJ controls from a client's open DJ menu to the server and runs all server-side DJ
 * playback: preparing clients with music files, then starting, pausing, seeking, skipping and
 * stopping one shared timeline per DJ block. Static maps keyed by level and block position hold
 * the state, which moves from pending (waiting for every target client to report ready) to active
 * (a start tick plus start offset from which each client derives its own position) and optionally
 * to paused. The packet handler, redstone calls, speaker and area registrations and the per-player
 * and per-server tick hooks all read and rewrite these maps, and every change reaches listeners as
 * sync packets. Joining a playback removes the player from the others in that level, and track
 * files are streamed in chunks for a window of indexes around the current track.
 */
package com.oblelix.network;

import com.oblelix.ObleLixMod;
import com.oblelix.blockentity.DjHouseBlockEntity;
import com.oblelix.blockentity.SpeakerHouseBlockEntity;
import com.oblelix.config.CommonConfig;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModItems;
import com.oblelix.util.DjPlaybackTimeline;
import com.oblelix.util.HouseDataFiles;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * The containerId must match the sender's open menu or the packet is dropped. The positionMillis
 * field is overloaded: it is a seek offset for ACTION_SEEK, a track index for ACTION_SELECT and a
 * volume percent for ACTION_SET_TRACK_VOLUME, and every other action ignores it.
 */
public record DjPlaybackControlPacket(int containerId, BlockPos pos, int action, long positionMillis) implements CustomPacketPayload {
    /**
     * Network id of this payload; type() returns it so the networking layer can route the packet
     * to this codec.
     */
    public static final CustomPacketPayload.Type<DjPlaybackControlPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "dj_playback_control")
    );
    /**
     * Both directions delegate to encode and decode, so the wire layout is defined only by those
     * two methods and their field order must stay identical.
     */
    public static final StreamCodec<FriendlyByteBuf, DjPlaybackControlPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> DjPlaybackControlPacket.encode(packet, buffer),
            buffer -> DjPlaybackControlPacket.decode(buffer)
    );

    /**
     * Action codes travel as a var-int. handle compares them one by one, and a code outside this
     * set changes nothing unless the house has no villager, in which case it still stops playback.
     */
    public static final int ACTION_PAUSE = 0;
    public static final int ACTION_PLAY = 1;
    public static final int ACTION_SEEK = 2;
    public static final int ACTION_PREVIOUS = 3;
    public static final int ACTION_NEXT = 4;
    public static final int ACTION_TOGGLE_SHUFFLE = 5;
    public static final int ACTION_CYCLE_REPEAT = 6;
    public static final int ACTION_SELECT = 7;
    public static final int ACTION_SET_TRACK_VOLUME = 8;
    /**
     * Previous either restarts the current track or steps back depending on this offset: at 4500
     * ms into a track it restarts that track at 0, at 1200 ms it moves to the track before.
     */
    private static final long PREVIOUS_RESTART_THRESHOLD_MILLIS = 3_000L;
    /**
     * Lead time between the last client ready report and the shared start tick of a freshly
     * prepared playback, about three seconds at the standard 20 ticks per second. Every listener
     * receives the same startGameTime, so they all start together.
     */
    private static final long SCHEDULED_START_DELAY_TICKS = 60L;
    /**
     * Shorter lead time used when the timeline is rebuilt for a playback already known to clients:
     * seek, skip, mode change, resume, or a start with no listeners.
     */
    private static final long CONTROL_START_DELAY_TICKS = 4L;
    /**
     * Pending prepares and pending late listeners older than this (about 30 seconds) are discarded
     * by cleanupExpiredPending, so a client that never answers cannot block a DJ block forever.
     */
    private static final long PENDING_TIMEOUT_TICKS = 600L;
    /**
     * Speaker links and multi-area sources are dropped once their last registration is older than
     * this, so callers must keep re-registering them while they should stay part of the playback.
     */
    private static final long SPEAKER_LINK_TIMEOUT_TICKS = 60L;
    /**
     * Minimum gap between periodic resyncs to one player. Because the player tick hook only acts
     * every 10 ticks, a listener is resent its sync about every 20 ticks at most.
     */
    private static final long ACTIVE_RESYNC_INTERVAL_TICKS = 20L;

    /**
     * Keyed by the random prepare id sent in the prepare packet and echoed back in the ready
     * packet; an entry leaves on start, failure, abort or timeout.
     */
    private static final Map<UUID, PendingPlayback> PENDING_PLAYBACKS = new HashMap<>();
    /**
     * Players joining a playback that is already running; also keyed by prepare id, holding at
     * most one entry per player because beginPendingListener removes older ones first.
     */
    private static final Map<UUID, PendingListener> PENDING_LISTENERS = new HashMap<>();
    /**
     * One running playback per DJ block per level. pausePlayback removes a key here before adding
     * it to PAUSED_PLAYBACKS and resumePausedPlayback does the reverse, so a key normally sits in
     * only one of the two maps.
     */
    private static final Map<PlaybackKey, ActivePlayback> ACTIVE_PLAYBACKS = new HashMap<>();
    /**
     * Frozen snapshot of a paused playback, holding the track index and offset where it stopped
     * plus the listener state to restore.
     */
    private static final Map<PlaybackKey, PausedPlayback> PAUSED_PLAYBACKS = new HashMap<>();
    /**
     * For each DJ block, speaker position mapped to the game time of its last registerSpeaker
     * call; read and pruned by playbackSourcePositions.
     */
    private static final Map<PlaybackKey, Map<BlockPos, Long>> SPEAKER_LINKS = new HashMap<>();
    /**
     * For each DJ block, extra source positions with their own volume and hearing range, refreshed
     * by registerMultiAreaSources and expiring like speaker links.
     */
    private static final Map<PlaybackKey, Map<BlockPos, MultiAreaSource>> MULTI_AREA_SOURCES = new HashMap<>();

    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Factory helpers for the client side; actions that do not use positionMillis send 0 there.
     */
    public static DjPlaybackControlPacket play(int containerId, BlockPos pos) {
        return new DjPlaybackControlPacket(containerId, pos, ACTION_PLAY, 0L);
    }

    public static DjPlaybackControlPacket pause(int containerId, BlockPos pos) {
        return new DjPlaybackControlPacket(containerId, pos, ACTION_PAUSE, 0L);
    }

    public static DjPlaybackControlPacket seek(int containerId, BlockPos pos, long positionMillis) {
        return new DjPlaybackControlPacket(containerId, pos, ACTION_SEEK, positionMillis);
    }

    public static DjPlaybackControlPacket previous(int containerId, BlockPos pos) {
        return new DjPlaybackControlPacket(containerId, pos, ACTION_PREVIOUS, 0L);
    }

    public static DjPlaybackControlPacket next(int containerId, BlockPos pos) {
        return new DjPlaybackControlPacket(containerId, pos, ACTION_NEXT, 0L);
    }

    public static DjPlaybackControlPacket toggleShuffle(int containerId, BlockPos pos) {
        return new DjPlaybackControlPacket(containerId, pos, ACTION_TOGGLE_SHUFFLE, 0L);
    }

    public static DjPlaybackControlPacket cycleRepeat(int containerId, BlockPos pos) {
        return new DjPlaybackControlPacket(containerId, pos, ACTION_CYCLE_REPEAT, 0L);
    }

    /**
     * A negative index is clamped to 0 here; the server still checks the index against the number
     * of stored tracks before applying it.
     */
    public static DjPlaybackControlPacket select(int containerId, BlockPos pos, int index) {
        return new DjPlaybackControlPacket(containerId, pos, ACTION_SELECT, Math.max(0, index));
    }

    /**
     * Sanitized here with the per-track helper and again on the server, so a value altered in
     * transit is still bounded.
     */
    public static DjPlaybackControlPacket setTrackVolume(int containerId, BlockPos pos, int volumePercent) {
        return new DjPlaybackControlPacket(containerId, pos, ACTION_SET_TRACK_VOLUME, MusicMemoryItem.sanitizeVolumePercent(volumePercent));
    }

    /**
     * The position is clamped to zero or more before writing, so a negative value never goes on
     * the wire. Field order must match decode.
     */
    public static void encode(DjPlaybackControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarInt(packet.containerId);
        buffer.writeBlockPos(packet.pos);
        buffer.writeVarInt(packet.action);
        buffer.writeVarLong(Math.max(0L, packet.positionMillis));
    }

    /**
     * Reads fields in the same order as encode. Values are not validated here; handle checks
     * ranges per action.
     */
    public static DjPlaybackControlPacket decode(FriendlyByteBuf buffer) {
        return new DjPlaybackControlPacket(buffer.readVarInt(), buffer.readBlockPos(), buffer.readVarInt(), buffer.readVarLong());
    }

    /**
     * Runs the control on the server thread through enqueueWork. Selection and per-track volume
     * are handled first and work without a villager; every other action needs one, and the rest
     * map one to one onto the playback helpers, with play falling through last.
     */
    public static void handle(DjPlaybackControlPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A packet whose container id differs from the sender's open menu is dropped, so a
            // click sent just before the menu closed has no effect.
            if (!(context.player() instanceof ServerPlayer player) || player.containerMenu.containerId != packet.containerId) {
                return;
            }

            // Resolves the house from the open menu first and otherwise from the packet position,
            // within reach.
            DjHouseBlockEntity house = getDjHouse(packet, context);
            if (house == null || !(player.level() instanceof ServerLevel level)) {
                return;
            }

            // Uses the house's own position, not the one in the packet, so the block behind the
            // open menu always decides which playback is touched.
            BlockPos playbackPos = house.getBlockPos();
            // Selecting stops any playback of this block before changing the stored selection, so
            // the next play starts fresh from the chosen track; an out-of-range index or a
            // non-memory item leaves everything untouched.
            if (packet.action == ACTION_SELECT) {
                ItemStack stack = house.getItem(1);
                // The index was carried in positionMillis; the cast truncates, and the range check
                // on the next line rejects anything outside the stored track count.
                int selectedIndex = (int) packet.positionMillis;
                if (stack.is(ModItems.MUSIC_MEMORY.get()) && selectedIndex >= 0 && selectedIndex < MusicMemoryItem.getMusicCount(stack)) {
                    stopPlayback(level, playbackPos);
                    MusicMemoryItem.setSelectedMusic(stack, selectedIndex);
                    house.setChanged();
                    player.containerMenu.broadcastChanges();
                }
                return;
            }

            // Changes the volume of the currently selected track in the item and then rewrites the
            // matching entry in any live or paused playback so listeners hear the change without a
            // restart.
            if (packet.action == ACTION_SET_TRACK_VOLUME) {
                ItemStack stack = house.getItem(1);
                int selectedIndex = MusicMemoryItem.getSelectedMusic(stack);
                List<MusicMemoryItem.MusicEntry> entries = MusicMemoryItem.getMusicEntries(stack);
                if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                    MusicMemoryItem.MusicEntry entry = entries.get(selectedIndex);
                    int volumePercent = MusicMemoryItem.sanitizeVolumePercent((int) packet.positionMillis);
                    MusicMemoryItem.setMusicVolume(stack, selectedIndex, volumePercent);
                    house.setChanged();
                    updateActiveTrackVolume(level, playbackPos, entry, volumePercent);
                    player.containerMenu.broadcastChanges();
                }
                return;
            }

            // Every remaining action, including unknown codes, needs a villager; without one the
            // playback of this block is stopped and the sender gets a status message.
            if (!house.hasVillager()) {
                abortDjPlaybackWithoutVillager(level, playbackPos, player);
                return;
            }

            if (packet.action == ACTION_TOGGLE_SHUFFLE) {
                toggleShufflePlayback(level, playbackPos, house);
                return;
            }

            if (packet.action == ACTION_CYCLE_REPEAT) {
                cycleRepeatPlayback(level, playbackPos, house);
                return;
            }

            if (packet.action == ACTION_PAUSE) {
                pausePlayback(level, playbackPos);
                return;
            }

            if (packet.action == ACTION_SEEK) {
                seekPlayback(level, playbackPos, packet.positionMillis);
                return;
            }

            if (packet.action == ACTION_PREVIOUS) {
                previousPlayback(level, playbackPos);
                return;
            }

            if (packet.action == ACTION_NEXT) {
                nextPlayback(level, playbackPos);
                return;
            }

            // Unknown action codes end here without effect.
            if (packet.action != ACTION_PLAY) {
                return;
            }

            // A play from the menu names the sender as requester, which lets them join a running
            // playback and shows them status messages.
            startPlaybackFromHouse(level, playbackPos, house, player, true);
        });
    }

    /**
     * Redstone drives the same paths without a requester: a powered signal starts or resumes
     * silently, an unpowered one pauses. If the block at the position is no longer a DJ house, all
     * state for it is stopped instead.
     */
    public static void applyRedstoneSignal(ServerLevel level, BlockPos pos, boolean powered) {
        if (level.getBlockEntity(pos) instanceof DjHouseBlockEntity house) {
            if (powered) {
                startPlaybackFromHouse(level, pos, house, null, false);
            } else {
                pausePlayback(level, pos);
            }
            return;
        }

        stopPlayback(level, pos);
    }

    /**
     * Marks the speaker as linked now. The link counts as a source only while it is refreshed
     * within SPEAKER_LINK_TIMEOUT_TICKS and the speaker still reports this DJ position.
     */
    public static void registerSpeaker(ServerLevel level, BlockPos speakerPos, BlockPos djPos) {
        PlaybackKey key = new PlaybackKey(level, djPos.immutable());
        SPEAKER_LINKS.computeIfAbsent(key, ignored -> new HashMap<>()).put(speakerPos.immutable(), level.getGameTime());
    }

    /**
     * Registers area positions that play this DJ's music with their own settings. An empty
     * collection is ignored, and positions missing from a later call are not removed here; they
     * expire by timeout instead.
     */
    public static void registerMultiAreaSources(ServerLevel level, BlockPos djPos, Collection<BlockPos> sourcePositions, int volumePercent, int hearingRange) {
        if (sourcePositions.isEmpty()) {
            return;
        }

        PlaybackKey key = new PlaybackKey(level, djPos.immutable());
        Map<BlockPos, MultiAreaSource> sources = MULTI_AREA_SOURCES.computeIfAbsent(key, ignored -> new HashMap<>());
        long gameTime = level.getGameTime();
        for (BlockPos sourcePos : sourcePositions) {
            // Every position in one call shares the same sanitized volume and range and gets a
            // fresh timestamp, overwriting any earlier settings for that position.
            sources.put(sourcePos.immutable(), new MultiAreaSource(gameTime, sanitizeVolumePercent(volumePercent), sanitizeHearingRange(hearingRange)));
        }
    }

    /**
     * Pushes new DJ-level volume and hearing range into a running playback. Paused playbacks are
     * not touched; they read current house settings when resumed.
     */
    public static void applyPlaybackSettings(ServerLevel level, BlockPos pos, int volumePercent, int hearingRange) {
        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        ActivePlayback playback = ACTIVE_PLAYBACKS.get(key);
        if (playback == null) {
            return;
        }

        ActivePlayback updated = playback.withSettings(volumePercent, hearingRange);
        // withSettings returns the same instance when the sanitized values are unchanged, so this
        // identity test skips the map write and the resync.
        if (updated == playback) {
            return;
        }

        ACTIVE_PLAYBACKS.put(key, updated);
        // Every listener still in this level gets a fresh sync carrying the new settings for its
        // chosen source.
        List<BlockPos> sourcePositions = playbackSourcePositions(level, pos);
        for (ServerPlayer listener : listenersFor(level, updated.listenerIds())) {
            sendActiveSync(listener, updated, sourcePositions);
        }
    }

    /**
     * Updates the volume of every entry equal to target in the active playback, or in the paused
     * one when nothing is running, then resyncs its listeners. If neither exists, or no entry
     * matches, nothing is sent.
     */
    private static void updateActiveTrackVolume(ServerLevel level, BlockPos pos, MusicMemoryItem.MusicEntry target, int volumePercent) {
        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        ActivePlayback playback = ACTIVE_PLAYBACKS.get(key);
        if (playback == null) {
            PausedPlayback paused = PAUSED_PLAYBACKS.get(key);
            if (paused == null) {
                return;
            }

            // withTrackVolume returns the very same list when no entry matched, which the identity
            // test below relies on to skip a pointless sync.
            List<MusicMemoryItem.MusicEntry> pausedEntries = withTrackVolume(paused.entries(), target, volumePercent);
            if (pausedEntries == paused.entries()) {
                return;
            }

            PausedPlayback updatedPaused = paused.withEntries(pausedEntries);
            PAUSED_PLAYBACKS.put(key, updatedPaused);
            sendPausedSync(updatedPaused);
            return;
        }

        List<MusicMemoryItem.MusicEntry> entries = withTrackVolume(playback.entries(), target, volumePercent);
        if (entries == playback.entries()) {
            return;
        }

        ActivePlayback updated = playback.withEntries(entries);
        ACTIVE_PLAYBACKS.put(key, updated);
        List<BlockPos> sourcePositions = playbackSourcePositions(level, pos);
        for (ServerPlayer listener : listenersFor(level, updated.listenerIds())) {
            sendActiveSync(listener, updated, sourcePositions);
        }
    }

    /**
     * Copies the list and replaces every matching entry, so a track stored twice gets both copies
     * updated. Example: entries [A, B, A] with target A give [A', B, A']; with target C the
     * original list is returned unchanged.
     */
    private static List<MusicMemoryItem.MusicEntry> withTrackVolume(List<MusicMemoryItem.MusicEntry> source, MusicMemoryItem.MusicEntry target, int volumePercent) {
        List<MusicMemoryItem.MusicEntry> entries = new ArrayList<>(source);
        boolean changed = false;
        for (int i = 0; i < entries.size(); i++) {
            if (sameMusicEntry(entries.get(i), target)) {
                entries.set(i, entries.get(i).withVolumePercent(volumePercent));
                changed = true;
            }
        }
        if (!changed) {
            return source;
        }
        // The result is immutable, like the lists the playback records are built with.
        return List.copyOf(entries);
    }

    /**
     * Ready reports first match a full pending start; a prepare id not found there is treated as a
     * late-listener report. The sender must be one of the players still awaited and the position
     * must match, otherwise the report is ignored.
     */
    public static void handleClientReady(DjPlaybackReadyPacket packet, ServerPlayer sender) {
        PendingPlayback pending = PENDING_PLAYBACKS.get(packet.prepareId());
        if (pending == null) {
            handlePendingListenerReady(packet, sender);
            return;
        }

        if (!pending.pos().equals(packet.pos()) || !pending.waitingPlayerIds().contains(sender.getUUID())) {
            return;
        }

        // A single failed client cancels the whole pending start for everyone and tells the
        // requester, if any.
        if (!packet.ready()) {
            PENDING_PLAYBACKS.remove(packet.prepareId());
            ObleLixMod.LOGGER.warn("DJ client prepare failed for {} from {}", packet.pos(), sender.getGameProfile().getName());
            notifyRequester(pending, Component.translatable("message.oblelix.dj_house.prepare_failed"));
            return;
        }

        // Each ready client is removed from the waiting set; targetPlayerIds is left intact
        // because startPendingPlayback attaches listeners from it.
        pending.waitingPlayerIds().remove(sender.getUUID());
        ObleLixMod.LOGGER.debug(
                "DJ client ready for {} from {}: remaining={}",
                packet.pos(),
                sender.getGameProfile().getName(),
                pending.waitingPlayerIds().size()
        );
        // The last ready report starts the playback; earlier reports only shrink the waiting set.
        if (pending.waitingPlayerIds().isEmpty()) {
            startPendingPlayback(packet.prepareId(), pending);
        }
    }

    /**
     * Per-player tick hook. It validates every active playback in the player's level, finds the
     * one whose best source is nearest within sync range, then starts joining it, keeps it synced,
     * or drops the player from the others. Playbacks that fail validation or have ended are
     * stopped as a side effect.
     */
    public static void handlePlayerTick(ServerPlayer player) {
        // Runs only on game ticks divisible by 10, and because it tests the level's game time, all
        // players in a level do this work on the same ticks.
        if (!(player.level() instanceof ServerLevel level) || level.getGameTime() % 10L != 0L) {
            return;
        }

        // Expired pending entries for this level are cleared on the same cadence, since nothing
        // else times them out.
        cleanupExpiredPending(level);
        Map<ActivePlayback, DjPlaybackTimeline.Position> validPlaybacks = new HashMap<>();
        Map<ActivePlayback, List<BlockPos>> sourcesByPlayback = new HashMap<>();
        PreferredPlayback preferredPlayback = null;
        double preferredDistance = Double.MAX_VALUE;
        // Iterates a copy because stopPlayback and the settings update below write to
        // ACTIVE_PLAYBACKS during the loop.
        for (ActivePlayback playback : List.copyOf(ACTIVE_PLAYBACKS.values())) {
            if (playback.level() != level) {
                continue;
            }

            // An unloaded DJ block is not checked; its playback keeps advancing on its timeline
            // until the block loads or the timeline ends.
            if (level.isLoaded(playback.pos())) {
                if (!(level.getBlockEntity(playback.pos()) instanceof DjHouseBlockEntity house)
                        || !house.hasVillager()
                        || !hasPlayableMemory(house.getItem(1))) {
                    stopPlayback(level, playback.pos());
                    continue;
                }

                // Picks up live volume and range from the house; the map is only rewritten when a
                // value actually changed.
                ActivePlayback updatedPlayback = playback.withSettings(house.getPlaybackVolumePercent(), house.getHearingRange());
                if (updatedPlayback != playback) {
                    playback = updatedPlayback;
                    ACTIVE_PLAYBACKS.put(new PlaybackKey(level, playback.pos()), playback);
                }
            }

            // Position on the shared timeline at the current game time; an ended timeline stops
            // the playback and notifies its listeners.
            DjPlaybackTimeline.Position position = playback.positionAt(level.getGameTime());
            if (position.ended()) {
                stopPlayback(level, playback.pos());
                continue;
            }

            // Valid playbacks and their source lists are kept for the second loop so positions and
            // sources are computed once per tick.
            validPlaybacks.put(playback, position);
            List<BlockPos> sourcePositions = playbackSourcePositions(level, playback.pos());
            sourcesByPlayback.put(playback, sourcePositions);
            // The source chosen for this player is the one they hear best; only its distance
            // competes for the preferred playback, and anything beyond the maximum hearing range
            // is skipped.
            PlaybackSource source = bestAudiblePlaybackSource(player, playback, sourcePositions);
            if (source == null || source.distanceSqr() > playbackSyncRangeSqr()) {
                continue;
            }
            // The preferred playback is the one whose chosen source is closest. Example: sources
            // at squared distances 400 and 100 make the second playback preferred.
            if (source.distanceSqr() < preferredDistance) {
                preferredPlayback = new PreferredPlayback(playback, source.pos());
                preferredDistance = source.distanceSqr();
            }
        }

        // Second pass: the player joins or stays with the preferred playback, is removed from the
        // others, or, when no playback is in range, keeps being resynced with the ones they
        // already follow.
        for (Map.Entry<ActivePlayback, DjPlaybackTimeline.Position> entry : validPlaybacks.entrySet()) {
            ActivePlayback playback = entry.getKey();
            DjPlaybackTimeline.Position position = entry.getValue();
            UUID playerId = player.getUUID();
            boolean wasListening = playback.listenerIds().contains(playerId);

            if (preferredPlayback != null && playback == preferredPlayback.playback()) {
                List<BlockPos> sourcePositions = sourcesByPlayback.getOrDefault(playback, List.of(playback.pos()));
                // A player not yet listening is first removed from other playbacks, then receives
                // files and a prepare packet; they become a listener only after their ready report
                // arrives.
                if (!wasListening) {
                    removePlayerFromOtherPlaybacks(player, playback);
                    if (!hasPendingListener(playback, playerId)) {
                        beginPendingListener(playback, player, position.index());
                    }
                    continue;
                }

                // Records the source this player now uses; a missing or different previous entry
                // means the client must be told of the new source.
                BlockPos previousSource = playback.sourcePosByPlayer().put(playerId, preferredPlayback.sourcePos());
                boolean sourceChanged = previousSource == null || !previousSource.equals(preferredPlayback.sourcePos());
                // Sends files that entered the cache window and reports whether the current track
                // index moved since the last update.
                boolean centerChanged = updatePlayerCacheWindow(playback, player, position.index());
                if (!wasListening
                        || centerChanged
                        || sourceChanged
                        || shouldResyncActivePlayback(playback, playerId, level.getGameTime())) {
                    sendActiveSync(player, playback, sourcePositions);
                }
                continue;
            }

            // Another playback is preferred, so this one drops the player and sends them a stop;
            // players who were not listening here are skipped inside removePlayerFromPlayback.
            if (preferredPlayback != null) {
                removePlayerFromPlayback(playback, player, true);
                continue;
            }

            // With no playback in range, existing listeners are not dropped; they only get the
            // periodic resync.
            if (wasListening && shouldResyncActivePlayback(playback, playerId, level.getGameTime())) {
                List<BlockPos> sourcePositions = sourcesByPlayback.getOrDefault(playback, List.of(playback.pos()));
                sendActiveSync(player, playback, sourcePositions);
            }
        }
    }

    /**
     * Server tick hook running every 10 ticks: it clears state of other servers, keeps allays near
     * every source dancing and, every 20 ticks, emits a jukebox game event at each source of each
     * running playback.
     */
    public static void handleServerTick(MinecraftServer server) {
        if (server.getTickCount() % 10 != 0) {
            return;
        }

        removeStaleLevelState(server);
        boolean emitGameEvent = server.getTickCount() % 20 == 0;
        for (ActivePlayback playback : List.copyOf(ACTIVE_PLAYBACKS.values())) {
            ServerLevel level = playback.level();
            // Playbacks not yet started or already ended are skipped here, but not stopped; the
            // player tick hook and later controls stop ended ones.
            if (level.getGameTime() < playback.startGameTime() || playback.positionAt(level.getGameTime()).ended()) {
                continue;
            }

            for (BlockPos sourcePos : playbackSourcePositions(level, playback.pos())) {
                keepMusicMobsDancing(level, sourcePos);
                if (emitGameEvent) {
                    level.gameEvent(GameEvent.JUKEBOX_PLAY, sourcePos, GameEvent.Context.of(level.getBlockState(sourcePos)));
                }
            }
        }
    }

    /**
     * Drops all state whose level belongs to a server other than the running one, such as a
     * previously opened world.
     */
    private static void removeStaleLevelState(MinecraftServer server) {
        PENDING_PLAYBACKS.values().removeIf(pending -> pending.level().getServer() != server);
        PENDING_LISTENERS.values().removeIf(pending -> pending.key().level().getServer() != server);
        ACTIVE_PLAYBACKS.keySet().removeIf(key -> key.level().getServer() != server);
        PAUSED_PLAYBACKS.keySet().removeIf(key -> key.level().getServer() != server);
        SPEAKER_LINKS.keySet().removeIf(key -> key.level().getServer() != server);
        MULTI_AREA_SOURCES.keySet().removeIf(key -> key.level().getServer() != server);
    }

    /**
     * Stops any playback or prepare at this block before telling the requester a villager is
     * needed.
     */
    private static void abortDjPlaybackWithoutVillager(ServerLevel level, BlockPos pos, ServerPlayer requester) {
        stopPlayback(level, pos);
        requester.displayClientMessage(Component.translatable("message.oblelix.machine.no_villager"), true);
    }

    /**
     * Entry point for play from the menu or redstone. Checks run in order: villager, playable
     * memory, joining a running playback, already running or pending, config switch, resuming a
     * paused state, and only then a fresh prepare from the item's tracks. Messages are shown only
     * when showMessages is set and a requester exists.
     */
    private static void startPlaybackFromHouse(ServerLevel level, BlockPos playbackPos, DjHouseBlockEntity house, @Nullable ServerPlayer requester, boolean showMessages) {
        cleanupExpiredPending(level);

        if (!house.hasVillager()) {
            stopPlayback(level, playbackPos);
            if (showMessages && requester != null) {
                requester.displayClientMessage(Component.translatable("message.oblelix.machine.no_villager"), true);
            }
            return;
        }

        ItemStack stack = house.getItem(1);
        if (!hasPlayableMemory(stack)) {
            stopPlayback(level, playbackPos);
            if (showMessages && requester != null) {
                requester.displayClientMessage(Component.translatable("message.oblelix.dj_house.no_music"), true);
            }
            return;
        }

        // A requester pressing play on a running playback just joins it; this returns true even
        // when they are too far away, so a running playback is never restarted from the menu.
        if (requester != null && syncActivePlaybackToRequester(level, playbackPos, requester)) {
            return;
        }

        // Redstone pulses and repeated presses do nothing while a playback is running or waiting
        // for clients; an ended playback is stopped inside the check and does not block a new
        // start.
        if (isPlaybackActiveOrPending(level, playbackPos)) {
            return;
        }

        // The config switch is checked only for new starts and resumes, so turning it off does not
        // stop playback already running.
        if (!CommonConfig.ENABLE_CUSTOM_MUSIC_FILES.get()) {
            if (showMessages && requester != null) {
                requester.displayClientMessage(Component.translatable("message.oblelix.music.disabled"), true);
            }
            return;
        }

        // A paused playback resumes where it stopped rather than reading the item again.
        if (resumePausedPlayback(level, playbackPos, requester)) {
            return;
        }

        // The selected entry is taken from the full list before blank file paths are filtered out,
        // so the selection index stays valid even when some entries have no file.
        List<MusicMemoryItem.MusicEntry> allEntries = MusicMemoryItem.getMusicEntries(stack);
        int selectedIndex = MusicMemoryItem.getSelectedMusic(stack);
        MusicMemoryItem.MusicEntry selectedEntry = selectedIndex >= 0 && selectedIndex < allEntries.size() ? allEntries.get(selectedIndex) : null;
        List<MusicMemoryItem.MusicEntry> entries = allEntries.stream()
                .filter(entry -> entry.filePath() != null && !entry.filePath().isBlank())
                .toList();
        if (entries.isEmpty()) {
            if (showMessages && requester != null) {
                requester.displayClientMessage(Component.translatable("message.oblelix.dj_house.no_music"), true);
            }
            return;
        }

        // Durations come from the server copies of the files and are all-or-nothing; an empty
        // result is reported as a too-long message, although unreadable or foreign references also
        // produce it.
        List<Long> durationsMillis = readDurationsMillis(level, entries);
        if (durationsMillis.isEmpty()) {
            if (showMessages && requester != null) {
                requester.displayClientMessage(Component.translatable("message.oblelix.music_memory.too_long", durationLimitText()), true);
            }
            return;
        }

        // Orders the tracks for shuffle and repeat with the selected entry first or kept in place;
        // if the selection is missing from the result, playback starts at index 0.
        PlaybackEntries playbackEntries = playbackEntriesForMode(entries, durationsMillis, house.isShufflePlayback(), house.getRepeatMode(), selectedEntry);
        int startIndex = Math.max(0, findEntryIndex(playbackEntries.entries(), selectedEntry));
        preparePlayback(level, playbackPos, playbackEntries.entries(), playbackEntries.durationsMillis(), startIndex, house.getRepeatMode(), house.getPlaybackVolumePercent(), house.getHearingRange(), requester);
    }

    /**
     * True when a playback at this block is running with time left or a prepare is pending. An
     * active playback found already ended is stopped, so the caller may start a new one.
     */
    private static boolean isPlaybackActiveOrPending(ServerLevel level, BlockPos pos) {
        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        ActivePlayback active = ACTIVE_PLAYBACKS.get(key);
        if (active != null) {
            if (active.positionAt(level.getGameTime()).ended()) {
                stopPlayback(level, pos);
                return false;
            }
            return true;
        }

        for (PendingPlayback pending : PENDING_PLAYBACKS.values()) {
            if (pending.level() == level && pending.pos().equals(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the DJ house behind the sender's open menu; otherwise the packet position is used,
     * but only if that chunk is loaded and the sender is still within reach of the block entity.
     */
    private static DjHouseBlockEntity getDjHouse(DjPlaybackControlPacket packet, IPayloadContext context) {
        if (((ServerPlayer) context.player()).containerMenu instanceof MachineHouseMenu menu && menu.getMachineContainer() instanceof DjHouseBlockEntity house) {
            return house;
        }

        ServerPlayer player = (ServerPlayer) context.player();
        if (player.level().isLoaded(packet.pos)
                && player.level().getBlockEntity(packet.pos) instanceof DjHouseBlockEntity house
                && Container.stillValidBlockEntity(house, player)) {
            return house;
        }

        return null;
    }

    /**
     * Flips shuffle on the house and rebuilds the current playback order around the playing track.
     */
    private static void toggleShufflePlayback(ServerLevel level, BlockPos pos, DjHouseBlockEntity house) {
        boolean shuffle = !house.isShufflePlayback();
        house.setShufflePlayback(shuffle);
        applyPlaybackModeToCurrentPlayback(level, pos, house);
    }

    /**
     * Advances the stored repeat mode and rebuilds the current playback so the new mode applies
     * immediately.
     */
    private static void cycleRepeatPlayback(ServerLevel level, BlockPos pos, DjHouseBlockEntity house) {
        house.cycleRepeatMode();
        applyPlaybackModeToCurrentPlayback(level, pos, house);
    }

    /**
     * Rebuilds the playlist from the item with the house's current modes, keeping the playing or
     * paused track at its offset. Durations are reread from disk each time. If the track is no
     * longer in the rebuilt list, for example because the memory was removed, the playback is left
     * unchanged.
     */
    private static void applyPlaybackModeToCurrentPlayback(ServerLevel level, BlockPos pos, DjHouseBlockEntity house) {
        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        ActivePlayback active = ACTIVE_PLAYBACKS.get(key);
        if (active != null) {
            DjPlaybackTimeline.Position current = active.positionAt(level.getGameTime());
            if (current.ended()) {
                stopPlayback(level, pos);
                return;
            }

            // The entry playing now is passed as the anchor so shuffle puts it first and
            // single-track repeat keeps exactly that track.
            MusicMemoryItem.MusicEntry currentEntry = active.entries().get(current.index());
            PlaybackEntries playbackEntries = playbackEntriesForHouse(level, house, currentEntry);
            int targetIndex = findEntryIndex(playbackEntries.entries(), currentEntry);
            if (targetIndex >= 0) {
                replaceActivePlayback(level, pos, active, playbackEntries.entries(), playbackEntries.durationsMillis(), playbackEntries.repeatMode(), targetIndex, current.positionMillis());
            }
            return;
        }

        PausedPlayback paused = PAUSED_PLAYBACKS.get(key);
        if (paused == null || paused.entries().isEmpty()) {
            return;
        }

        // Clamps the stored index to the list, for example index 5 in a 3-entry list becomes 2.
        int currentIndex = Math.max(0, Math.min(paused.pausedIndex(), paused.entries().size() - 1));
        MusicMemoryItem.MusicEntry currentEntry = paused.entries().get(currentIndex);
        PlaybackEntries playbackEntries = playbackEntriesForHouse(level, house, currentEntry);
        int targetIndex = findEntryIndex(playbackEntries.entries(), currentEntry);
        if (targetIndex >= 0) {
            replacePausedPlayback(level, pos, paused, playbackEntries.entries(), playbackEntries.durationsMillis(), playbackEntries.repeatMode(), targetIndex, paused.pausedPositionMillis());
        }
    }

    /**
     * Builds a fresh ordered playlist from the memory in the house; a missing memory or any
     * unreadable duration yields an empty result, which callers treat as no match.
     */
    private static PlaybackEntries playbackEntriesForHouse(ServerLevel level, DjHouseBlockEntity house, MusicMemoryItem.MusicEntry currentEntry) {
        ItemStack stack = house.getItem(1);
        if (!stack.is(ModItems.MUSIC_MEMORY.get())) {
            return PlaybackEntries.empty();
        }

        List<MusicMemoryItem.MusicEntry> entries = MusicMemoryItem.getMusicEntries(stack).stream()
                .filter(entry -> entry.filePath() != null && !entry.filePath().isBlank())
                .toList();
        List<Long> durationsMillis = readDurationsMillis(level, entries);
        if (durationsMillis.isEmpty()) {
            return PlaybackEntries.empty();
        }
        return playbackEntriesForMode(entries, durationsMillis, house.isShufflePlayback(), house.getRepeatMode(), currentEntry);
    }

    /**
     * Overload without an anchor entry: shuffle then moves no track to the front and single-track
     * repeat keeps the first track.
     */
    private static PlaybackEntries playbackEntriesForMode(List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, boolean shuffle, int repeatMode) {
        return playbackEntriesForMode(entries, durationsMillis, shuffle, repeatMode, null);
    }

    /**
     * Orders entries and their durations in parallel. Mode 2 keeps only the anchor entry, or the
     * first entry if the anchor is missing; with shuffle on and more than one entry the anchor
     * moves to the front and the rest are shuffled; otherwise order is kept.
     */
    private static PlaybackEntries playbackEntriesForMode(List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, boolean shuffle, int repeatMode, MusicMemoryItem.MusicEntry currentEntry) {
        if (entries.size() != durationsMillis.size() || entries.isEmpty()) {
            return PlaybackEntries.empty();
        }

        int safeRepeatMode = sanitizeRepeatMode(repeatMode);
        if (safeRepeatMode == 2) {
            int currentIndex = currentEntry == null ? -1 : findEntryIndex(entries, currentEntry);
            int targetIndex = Math.max(0, currentIndex);
            return new PlaybackEntries(List.of(entries.get(targetIndex)), List.of(durationsMillis.get(targetIndex)), safeRepeatMode);
        }

        // Without shuffle, or with a single track, the list is only copied; in repeat mode 2 the
        // branch above has already returned.
        if (!shuffle || entries.size() <= 1) {
            return new PlaybackEntries(List.copyOf(entries), List.copyOf(durationsMillis), safeRepeatMode);
        }

        // Example: entries A B C D with anchor C give index list [0, 1, 3], shuffled perhaps to
        // [3, 0, 1], then C's index 2 is put first, giving C D A B with durations reordered the
        // same way.
        int currentIndex = currentEntry == null ? -1 : findEntryIndex(entries, currentEntry);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (currentIndex >= 0) {
            order.add(0, currentIndex);
        }

        List<MusicMemoryItem.MusicEntry> shuffledEntries = new ArrayList<>();
        List<Long> shuffledDurations = new ArrayList<>();
        for (int index : order) {
            shuffledEntries.add(entries.get(index));
            shuffledDurations.add(durationsMillis.get(index));
        }
        return new PlaybackEntries(List.copyOf(shuffledEntries), List.copyOf(shuffledDurations), safeRepeatMode);
    }

    /**
     * Stops whatever this block was doing, then sends files around the start index to every nearby
     * player and either starts at once when nobody is near or waits for all of them to report
     * ready. The requester is used as the only target when nobody is in range.
     */
    private static void preparePlayback(ServerLevel level, BlockPos pos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, int repeatMode, int volumePercent, int hearingRange, @Nullable ServerPlayer requester) {
        cleanupExpiredPending(level);
        // Stopping first clears any paused or pending state too, so a fresh prepare never coexists
        // with an older one at this block.
        stopPlayback(level, pos);

        int safeVolumePercent = sanitizeVolumePercent(volumePercent);
        int safeHearingRange = sanitizeHearingRange(hearingRange);
        // Targets are living players whose closest source is within the maximum hearing range,
        // using the DJ block plus its linked speakers and area sources.
        List<ServerPlayer> targets = findPlaybackTargets(level, playbackSourcePositions(level, pos));
        if (targets.isEmpty() && requester != null) {
            targets = List.of(requester);
        }

        int cacheRadius = CommonConfig.DJ_CACHE_RADIUS.get();
        int safeRepeatMode = sanitizeRepeatMode(repeatMode);
        ObleLixMod.LOGGER.debug(
                "DJ server prepare at {}: entries={}, durations={}, repeat={}, volume={}%, hearingRange={}, cacheRadius={}, targets={}",
                pos,
                entries.size(),
                durationsMillis.size(),
                safeRepeatMode,
                safeVolumePercent,
                safeHearingRange,
                cacheRadius,
                playerNames(targets)
        );
        // Clamps the start index into the list, for example 7 in a 4-entry list becomes 3 and -1
        // becomes 0.
        int safeStartIndex = Math.max(0, Math.min(startIndex, entries.size() - 1));
        // Files for the window around the start index go out before the prepare packet so clients
        // can have them cached when told to get ready.
        List<Integer> initialWindow = DjPlaybackTimeline.cacheWindowIndexes(safeStartIndex, entries.size(), cacheRadius, safeRepeatMode);
        sendFilesForIndexes(level, entries, targets, initialWindow);
        // With no one to prepare, the playback starts after the short control delay with an empty
        // listener set; players who come into range later join through the late-listener path.
        if (targets.isEmpty()) {
            ActivePlayback active = new ActivePlayback(
                    level,
                    pos.immutable(),
                    List.copyOf(entries),
                    List.copyOf(durationsMillis),
                    cacheRadius,
                    safeRepeatMode,
                    safeStartIndex,
                    0L,
                    level.getGameTime() + CONTROL_START_DELAY_TICKS,
                    safeVolumePercent,
                    safeHearingRange,
                    new LinkedHashSet<>(),
                    new HashMap<>(),
                    new HashMap<>(),
                    new HashMap<>(),
                    new HashMap<>()
            );
            ACTIVE_PLAYBACKS.put(new PlaybackKey(level, pos.immutable()), active);
            ObleLixMod.LOGGER.debug(
                    "DJ server start without initial listeners at {}: entries={}, repeat={}, volume={}%, hearingRange={}",
                    pos,
                    entries.size(),
                    safeRepeatMode,
                    safeVolumePercent,
                    safeHearingRange
            );
            return;
        }

        // A random id ties the later ready reports to this pending start.
        UUID prepareId = UUID.randomUUID();
        Set<UUID> targetIds = new LinkedHashSet<>();
        for (ServerPlayer target : targets) {
            targetIds.add(target.getUUID());
        }

        // targetPlayerIds and waitingPlayerIds are separate sets: the waiting set shrinks with
        // each ready report while the target set is kept for attaching listeners on start.
        PendingPlayback pending = new PendingPlayback(
                level,
                pos.immutable(),
                List.copyOf(entries),
                List.copyOf(durationsMillis),
                cacheRadius,
                safeRepeatMode,
                safeStartIndex,
                safeVolumePercent,
                safeHearingRange,
                targetIds,
                new LinkedHashSet<>(targetIds),
                requester == null ? null : requester.getUUID(),
                level.getGameTime()
        );
        PENDING_PLAYBACKS.put(prepareId, pending);
        if (requester != null) {
            requester.displayClientMessage(Component.translatable("message.oblelix.dj_house.preparing"), true);
        }
        // The prepare packet carries the full playlist and the start index the clients should get
        // ready.
        DjPlaybackPreparePacket preparePacket = new DjPlaybackPreparePacket(prepareId, pos, entries, List.of(safeStartIndex));
        for (ServerPlayer target : targets) {
            sendToPlayer(target, preparePacket);
        }
    }

    /**
     * Turns a fully ready pending start into an active playback starting
     * SCHEDULED_START_DELAY_TICKS later and attaches every target still in that level as a
     * listener.
     */
    private static void startPendingPlayback(UUID prepareId, PendingPlayback pending) {
        // The two-argument remove succeeds only if this exact entry is still registered, so a
        // start that was aborted, timed out or replaced is not run.
        if (!PENDING_PLAYBACKS.remove(prepareId, pending)) {
            return;
        }

        // The house is checked again because it may have changed while clients prepared; if it is
        // no longer playable, everyone in the dimension is told to stop.
        if (!(pending.level().getBlockEntity(pending.pos()) instanceof DjHouseBlockEntity house)
                || !house.hasVillager()
                || !hasPlayableMemory(house.getItem(1))) {
            sendToDimension(pending.level(), DjPlaybackSyncPacket.stop(pending.pos()));
            return;
        }

        long startGameTime = pending.level().getGameTime() + SCHEDULED_START_DELAY_TICKS;
        ActivePlayback active = new ActivePlayback(
                pending.level(),
                pending.pos(),
                pending.entries(),
                pending.durationsMillis(),
                pending.cacheRadius(),
                pending.repeatMode(),
                pending.startIndex(),
                0L,
                startGameTime,
                pending.volumePercent(),
                pending.hearingRange(),
                new LinkedHashSet<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>()
        );
        ACTIVE_PLAYBACKS.put(new PlaybackKey(pending.level(), pending.pos()), active);
        Set<Integer> initialWindow = new HashSet<>(DjPlaybackTimeline.cacheWindowIndexes(
                pending.startIndex(),
                pending.entries().size(),
                pending.cacheRadius(),
                pending.repeatMode()
        ));
        List<BlockPos> sourcePositions = playbackSourcePositions(pending.level(), pending.pos());
        ObleLixMod.LOGGER.debug(
                "DJ server start at {}: entries={}, repeat={}, volume={}%, hearingRange={}, sources={}, listeners={}",
                pending.pos(),
                pending.entries().size(),
                pending.repeatMode(),
                pending.volumePercent(),
                pending.hearingRange(),
                sourcePositions,
                pending.targetPlayerIds().size()
        );
        // Each target's cache state is seeded with the window already sent during prepare, so
        // later updates only send files that newly enter the window.
        for (UUID targetId : pending.targetPlayerIds()) {
            ServerPlayer target = pending.level().getServer().getPlayerList().getPlayer(targetId);
            if (target != null && target.level() == pending.level()) {
                removePlayerFromOtherPlaybacks(target, active);
                active.listenerIds().add(targetId);
                active.lastCacheCenterByPlayer().put(targetId, pending.startIndex());
                active.cacheWindowByPlayer().put(targetId, new HashSet<>(initialWindow));
                active.sourcePosByPlayer().remove(targetId);
                sendActiveSync(target, active, sourcePositions);
            }
        }
    }

    /**
     * Tells every allay inside the jukebox game event's notification radius around the source that
     * music is playing there.
     */
    private static void keepMusicMobsDancing(ServerLevel level, BlockPos sourcePos) {
        int radius = GameEvent.JUKEBOX_PLAY.value().notificationRadius();
        for (Allay allay : level.getEntitiesOfClass(Allay.class, new AABB(sourcePos).inflate(radius))) {
            allay.setJukeboxPlaying(sourcePos, true);
        }
    }

    /**
     * Emits the jukebox stop event at every source and clears the playing flag of allays nearby.
     */
    private static void stopMusicMobsDancing(ServerLevel level, List<BlockPos> sourcePositions) {
        int radius = GameEvent.JUKEBOX_STOP_PLAY.value().notificationRadius();
        for (BlockPos sourcePos : sourcePositions) {
            level.gameEvent(GameEvent.JUKEBOX_STOP_PLAY, sourcePos, GameEvent.Context.of(level.getBlockState(sourcePos)));
            for (Allay allay : level.getEntitiesOfClass(Allay.class, new AABB(sourcePos).inflate(radius))) {
                allay.setJukeboxPlaying(sourcePos, false);
            }
        }
    }

    /**
     * Removes pending, paused and active state for this block and sends stop packets. Listeners of
     * an active playback are notified, otherwise listeners of a paused one, and when neither
     * existed the stop goes to everyone in the dimension, which also reaches clients of an aborted
     * prepare.
     */
    private static void stopPlayback(ServerLevel level, BlockPos pos) {
        abortPendingAt(level, pos);
        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        PausedPlayback paused = PAUSED_PLAYBACKS.remove(key);
        ActivePlayback playback = ACTIVE_PLAYBACKS.remove(key);
        ObleLixMod.LOGGER.debug("DJ server stop at {}: hadActive={}, hadPaused={}", pos, playback != null, paused != null);
        if (playback != null) {
            stopMusicMobsDancing(level, playbackSourcePositions(level, playback.pos()));
            for (UUID listenerId : playback.listenerIds()) {
                ServerPlayer listener = level.getServer().getPlayerList().getPlayer(listenerId);
                if (listener != null) {
                    sendToPlayer(listener, DjPlaybackSyncPacket.stop(playback.pos(), playback.pos()));
                }
            }
            return;
        }

        if (paused != null) {
            stopMusicMobsDancing(level, playbackSourcePositions(level, paused.pos()));
            for (UUID listenerId : paused.listenerIds()) {
                ServerPlayer listener = level.getServer().getPlayerList().getPlayer(listenerId);
                if (listener != null) {
                    sendToPlayer(listener, DjPlaybackSyncPacket.stop(paused.pos(), paused.pos()));
                }
            }
            return;
        }

        sendToDimension(level, DjPlaybackSyncPacket.stop(pos));
    }

    /**
     * Playable means the slot holds a music memory with at least one stored track; file paths and
     * durations are checked later.
     */
    private static boolean hasPlayableMemory(ItemStack stack) {
        return stack.is(ModItems.MUSIC_MEMORY.get()) && MusicMemoryItem.getMusicCount(stack) > 0;
    }

    /**
     * Freezes a running playback at the current timeline position, keeping its listeners, and
     * syncs them the paused state. Pending prepares at this block are aborted; with nothing
     * running there is nothing more to do.
     */
    private static void pausePlayback(ServerLevel level, BlockPos pos) {
        abortPendingAt(level, pos);
        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        ActivePlayback playback = ACTIVE_PLAYBACKS.remove(key);
        if (playback == null) {
            return;
        }

        stopMusicMobsDancing(level, playbackSourcePositions(level, playback.pos()));
        // The position is read after the active entry was removed; an ended timeline is stopped
        // outright instead of paused.
        DjPlaybackTimeline.Position position = playback.positionAt(level.getGameTime());
        if (position.ended()) {
            stopPlayback(level, pos);
            return;
        }

        // Listener collections are copied, so the paused snapshot does not share mutable state
        // with the removed active record.
        PausedPlayback paused = new PausedPlayback(
                level,
                pos.immutable(),
                playback.entries(),
                playback.durationsMillis(),
                playback.cacheRadius(),
                playback.repeatMode(),
                position.index(),
                position.positionMillis(),
                playback.volumePercent(),
                playback.hearingRange(),
                new LinkedHashSet<>(playback.listenerIds()),
                new HashMap<>(playback.lastCacheCenterByPlayer()),
                copyCacheWindows(playback.cacheWindowByPlayer()),
                new HashMap<>(playback.sourcePosByPlayer())
        );
        PAUSED_PLAYBACKS.put(key, paused);
        sendPausedSync(paused);
    }

    /**
     * Returns false when nothing is paused here. Otherwise it builds a new active playback from
     * the stored position with the house's current settings; listeners are chosen again by range
     * rather than taken from the snapshot, falling back to the requester.
     */
    private static boolean resumePausedPlayback(ServerLevel level, BlockPos pos, @Nullable ServerPlayer requester) {
        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        PausedPlayback paused = PAUSED_PLAYBACKS.remove(key);
        if (paused == null) {
            return false;
        }

        // Index and offset are clamped to the stored playlist, for example 200000 ms in a 180000
        // ms track resumes at 180000 ms.
        int startIndex = Math.max(0, Math.min(paused.pausedIndex(), paused.entries().size() - 1));
        long startPositionMillis = clampPositionMillis(paused.durationsMillis(), startIndex, paused.pausedPositionMillis());
        List<BlockPos> sourcePositions = playbackSourcePositions(level, pos);
        int volumePercent = currentVolumePercent(level, pos, paused.volumePercent());
        int hearingRange = currentHearingRange(level, pos, paused.hearingRange());
        List<ServerPlayer> targets = findPlaybackTargets(level, sourcePositions);
        if (targets.isEmpty() && requester != null) {
            targets = List.of(requester);
        }

        List<Integer> window = DjPlaybackTimeline.cacheWindowIndexes(startIndex, paused.entries().size(), paused.cacheRadius(), paused.repeatMode());
        sendFilesForIndexes(level, paused.entries(), targets, window);
        // Listener maps start empty and are filled per target below, which also removes each
        // target from other playbacks.
        ActivePlayback active = new ActivePlayback(
                level,
                pos.immutable(),
                paused.entries(),
                paused.durationsMillis(),
                paused.cacheRadius(),
                paused.repeatMode(),
                startIndex,
                startPositionMillis,
                level.getGameTime() + CONTROL_START_DELAY_TICKS,
                volumePercent,
                hearingRange,
                new LinkedHashSet<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>()
        );
        ACTIVE_PLAYBACKS.put(key, active);
        Set<Integer> cacheWindow = new HashSet<>(window);
        for (ServerPlayer target : targets) {
            removePlayerFromOtherPlaybacks(target, active);
            active.listenerIds().add(target.getUUID());
            active.lastCacheCenterByPlayer().put(target.getUUID(), startIndex);
            active.cacheWindowByPlayer().put(target.getUUID(), new HashSet<>(cacheWindow));
            active.sourcePosByPlayer().remove(target.getUUID());
            sendActiveSync(target, active, sourcePositions);
        }
        return true;
    }

    /**
     * Lets a requester join a running playback instead of restarting it. Returns true whenever an
     * active playback existed, even if it had ended and was stopped, or the requester was out of
     * range and nothing was sent.
     */
    private static boolean syncActivePlaybackToRequester(ServerLevel level, BlockPos pos, ServerPlayer requester) {
        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        ActivePlayback active = ACTIVE_PLAYBACKS.get(key);
        if (active == null) {
            return false;
        }

        DjPlaybackTimeline.Position position = active.positionAt(level.getGameTime());
        if (position.ended()) {
            stopPlayback(level, pos);
            return true;
        }

        List<BlockPos> sourcePositions = playbackSourcePositions(level, pos);
        // Uses the plain closest source here, unlike the tick hook, which ranks sources by
        // audibility.
        PlaybackSource source = closestPlaybackSource(requester, sourcePositions);
        if (source == null || source.distanceSqr() > playbackSyncRangeSqr()) {
            return true;
        }

        UUID playerId = requester.getUUID();
        removePlayerFromOtherPlaybacks(requester, active);
        active.listenerIds().add(playerId);
        // Clearing the stored source makes the next player tick see a source change and resync.
        active.sourcePosByPlayer().remove(playerId);
        updatePlayerCacheWindow(active, requester, position.index());
        sendActiveSync(requester, active, sourcePositions);
        return true;
    }

    /**
     * Moves a running playback to a new offset in its current track, or updates the stored offset
     * of a paused one; the offset is clamped to the track length in the replace methods.
     */
    private static void seekPlayback(ServerLevel level, BlockPos pos, long positionMillis) {
        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        ActivePlayback active = ACTIVE_PLAYBACKS.get(key);
        if (active != null) {
            DjPlaybackTimeline.Position current = active.positionAt(level.getGameTime());
            if (current.ended()) {
                stopPlayback(level, pos);
                return;
            }
            restartActivePlayback(level, pos, active, current.index(), positionMillis);
            return;
        }

        PausedPlayback paused = PAUSED_PLAYBACKS.get(key);
        if (paused == null) {
            return;
        }

        // The paused index is clamped to the list before the new offset is stored.
        int index = Math.max(0, Math.min(paused.pausedIndex(), paused.entries().size() - 1));
        updatePausedPlayback(level, pos, paused, index, positionMillis);
    }

    /**
     * Steps back on a running or paused playback; both branches apply the same index rule and
     * always start the chosen track at 0.
     */
    private static void previousPlayback(ServerLevel level, BlockPos pos) {
        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        ActivePlayback active = ACTIVE_PLAYBACKS.get(key);
        if (active != null) {
            DjPlaybackTimeline.Position current = active.positionAt(level.getGameTime());
            if (current.ended()) {
                stopPlayback(level, pos);
                return;
            }

            // Example with 5 tracks: at 4500 ms into index 3 the target is 3, at 1200 ms it is 2;
            // at 1200 ms into index 0 it stays 0, unless repeat mode 1 wraps it to 4.
            int targetIndex = current.positionMillis() >= PREVIOUS_RESTART_THRESHOLD_MILLIS ? current.index() : Math.max(0, current.index() - 1);
            if (current.positionMillis() < PREVIOUS_RESTART_THRESHOLD_MILLIS && current.index() == 0 && active.repeatMode() == 1) {
                targetIndex = active.entries().size() - 1;
            }
            restartActivePlayback(level, pos, active, targetIndex, 0L);
            return;
        }

        PausedPlayback paused = PAUSED_PLAYBACKS.get(key);
        if (paused == null || paused.entries().isEmpty()) {
            return;
        }

        int currentIndex = Math.max(0, Math.min(paused.pausedIndex(), paused.entries().size() - 1));
        int targetIndex = paused.pausedPositionMillis() >= PREVIOUS_RESTART_THRESHOLD_MILLIS ? currentIndex : Math.max(0, currentIndex - 1);
        if (paused.pausedPositionMillis() < PREVIOUS_RESTART_THRESHOLD_MILLIS && currentIndex == 0 && paused.repeatMode() == 1) {
            targetIndex = paused.entries().size() - 1;
        }
        updatePausedPlayback(level, pos, paused, targetIndex, 0L);
    }

    /**
     * Skips forward on a running or paused playback. Past the last track only repeat mode 1 wraps
     * to index 0; in other modes the press does nothing.
     */
    private static void nextPlayback(ServerLevel level, BlockPos pos) {
        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        ActivePlayback active = ACTIVE_PLAYBACKS.get(key);
        if (active != null) {
            DjPlaybackTimeline.Position current = active.positionAt(level.getGameTime());
            if (current.ended()) {
                stopPlayback(level, pos);
                return;
            }

            int targetIndex = current.index() + 1;
            if (targetIndex >= active.entries().size()) {
                if (active.repeatMode() != 1) {
                    return;
                }
                targetIndex = 0;
            }
            if (targetIndex >= active.entries().size()) {
                return;
            }
            restartActivePlayback(level, pos, active, targetIndex, 0L);
            return;
        }

        PausedPlayback paused = PAUSED_PLAYBACKS.get(key);
        if (paused == null || paused.entries().isEmpty()) {
            return;
        }

        int currentIndex = Math.max(0, Math.min(paused.pausedIndex(), paused.entries().size() - 1));
        int targetIndex = currentIndex + 1;
        if (targetIndex >= paused.entries().size()) {
            if (paused.repeatMode() != 1) {
                return;
            }
            targetIndex = 0;
        }
        if (targetIndex >= paused.entries().size()) {
            return;
        }
        updatePausedPlayback(level, pos, paused, targetIndex, 0L);
    }

    /**
     * Restarts within the current playlist and modes at a new index and offset.
     */
    private static boolean restartActivePlayback(ServerLevel level, BlockPos pos, ActivePlayback active, int targetIndex, long targetPositionMillis) {
        return replaceActivePlayback(level, pos, active, active.entries(), active.durationsMillis(), active.repeatMode(), targetIndex, targetPositionMillis);
    }

    /**
     * Replaces the active record with one starting at targetIndex and the clamped offset after the
     * short control delay, keeping listeners and their cache and sync data. Returns false without
     * change when the index is outside the list or entries and durations differ in length.
     */
    private static boolean replaceActivePlayback(ServerLevel level, BlockPos pos, ActivePlayback active, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int repeatMode, int targetIndex, long targetPositionMillis) {
        if (targetIndex < 0 || targetIndex >= entries.size() || entries.size() != durationsMillis.size()) {
            return false;
        }

        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        long clampedPositionMillis = clampPositionMillis(durationsMillis, targetIndex, targetPositionMillis);
        // Listener maps are copied rather than shared, so the replaced record is left as it was;
        // volume and range are reread from the house when it is loaded.
        ActivePlayback restarted = new ActivePlayback(
                level,
                pos.immutable(),
                List.copyOf(entries),
                List.copyOf(durationsMillis),
                active.cacheRadius(),
                sanitizeRepeatMode(repeatMode),
                targetIndex,
                clampedPositionMillis,
                level.getGameTime() + CONTROL_START_DELAY_TICKS,
                currentVolumePercent(level, pos, active.volumePercent()),
                currentHearingRange(level, pos, active.hearingRange()),
                new LinkedHashSet<>(active.listenerIds()),
                new HashMap<>(active.lastCacheCenterByPlayer()),
                copyCacheWindows(active.cacheWindowByPlayer()),
                new HashMap<>(active.sourcePosByPlayer()),
                new HashMap<>(active.lastSyncGameTimeByPlayer())
        );
        ACTIVE_PLAYBACKS.put(key, restarted);

        // Files for the new window go to all listeners in the level, and each listener's cache
        // window is then moved to the new index.
        List<ServerPlayer> listeners = listenersFor(level, restarted.listenerIds());
        List<Integer> window = DjPlaybackTimeline.cacheWindowIndexes(targetIndex, restarted.entries().size(), restarted.cacheRadius(), restarted.repeatMode());
        sendFilesForIndexes(level, restarted.entries(), listeners, window);
        List<BlockPos> sourcePositions = playbackSourcePositions(level, pos);
        for (ServerPlayer listener : listeners) {
            updatePlayerCacheWindow(restarted, listener, targetIndex);
            // Clearing each stored source forces the next player tick to treat the source as
            // changed and resync.
            restarted.sourcePosByPlayer().remove(listener.getUUID());
            sendActiveSync(listener, restarted, sourcePositions);
        }
        return true;
    }

    /**
     * Changes index and offset of a paused playback while keeping its playlist and modes.
     */
    private static boolean updatePausedPlayback(ServerLevel level, BlockPos pos, PausedPlayback paused, int targetIndex, long targetPositionMillis) {
        return replacePausedPlayback(level, pos, paused, paused.entries(), paused.durationsMillis(), paused.repeatMode(), targetIndex, targetPositionMillis);
    }

    /**
     * Paused counterpart of replaceActivePlayback: same validation and clamping, but no start
     * tick, and listeners receive a paused sync.
     */
    private static boolean replacePausedPlayback(ServerLevel level, BlockPos pos, PausedPlayback paused, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int repeatMode, int targetIndex, long targetPositionMillis) {
        if (targetIndex < 0 || targetIndex >= entries.size() || entries.size() != durationsMillis.size()) {
            return false;
        }

        PlaybackKey key = new PlaybackKey(level, pos.immutable());
        long clampedPositionMillis = clampPositionMillis(durationsMillis, targetIndex, targetPositionMillis);
        PausedPlayback updated = new PausedPlayback(
                level,
                pos.immutable(),
                List.copyOf(entries),
                List.copyOf(durationsMillis),
                paused.cacheRadius(),
                sanitizeRepeatMode(repeatMode),
                targetIndex,
                clampedPositionMillis,
                currentVolumePercent(level, pos, paused.volumePercent()),
                currentHearingRange(level, pos, paused.hearingRange()),
                new LinkedHashSet<>(paused.listenerIds()),
                new HashMap<>(paused.lastCacheCenterByPlayer()),
                copyCacheWindows(paused.cacheWindowByPlayer()),
                new HashMap<>(paused.sourcePosByPlayer())
        );
        PAUSED_PLAYBACKS.put(key, updated);
        sendPausedSync(updated);
        return true;
    }

    /**
     * Collects living players in the level whose closest source lies within the maximum hearing
     * range.
     */
    private static List<ServerPlayer> findPlaybackTargets(ServerLevel level, List<BlockPos> sourcePositions) {
        List<ServerPlayer> targets = new ArrayList<>();
        double rangeSqr = playbackSyncRangeSqr();
        for (ServerPlayer player : level.players()) {
            PlaybackSource source = closestPlaybackSource(player, sourcePositions);
            if (player.isAlive() && source != null && source.distanceSqr() <= rangeSqr) {
                targets.add(player);
            }
        }
        return targets;
    }

    /**
     * Returns the DJ block first, then its valid linked speakers, then its area sources. As a side
     * effect expired or invalid speaker links are pruned, and an emptied speaker map is removed.
     */
    private static List<BlockPos> playbackSourcePositions(ServerLevel level, BlockPos djPos) {
        List<BlockPos> sources = new ArrayList<>();
        BlockPos djSource = djPos.immutable();
        sources.add(djSource);

        PlaybackKey key = new PlaybackKey(level, djSource);
        Map<BlockPos, Long> speakers = SPEAKER_LINKS.get(key);
        if (speakers == null) {
            addMultiAreaSources(level, key, sources);
            return List.copyOf(sources);
        }

        long gameTime = level.getGameTime();
        // A link is dropped when its last registration is more than 60 ticks old, its chunk is not
        // loaded, or the speaker no longer reports this DJ as its link.
        speakers.entrySet().removeIf(entry -> gameTime - entry.getValue() > SPEAKER_LINK_TIMEOUT_TICKS || !isValidSpeakerSource(level, entry.getKey(), djSource));
        if (speakers.isEmpty()) {
            SPEAKER_LINKS.remove(key);
        }

        sources.addAll(speakers.keySet());
        addMultiAreaSources(level, key, sources);
        return List.copyOf(sources);
    }

    /**
     * Appends live area sources for the key, pruning entries older than the timeout or in unloaded
     * chunks and removing the map once empty.
     */
    private static void addMultiAreaSources(ServerLevel level, PlaybackKey key, List<BlockPos> sources) {
        Map<BlockPos, MultiAreaSource> areaSources = MULTI_AREA_SOURCES.get(key);
        if (areaSources == null) {
            return;
        }

        long gameTime = level.getGameTime();
        areaSources.entrySet().removeIf(entry -> gameTime - entry.getValue().updatedGameTime() > SPEAKER_LINK_TIMEOUT_TICKS || !level.isLoaded(entry.getKey()));
        if (areaSources.isEmpty()) {
            MULTI_AREA_SOURCES.remove(key);
            return;
        }

        sources.addAll(areaSources.keySet());
    }

    /**
     * A speaker counts only if its chunk is loaded, its block entity is a speaker house and it
     * names exactly this DJ position as its link.
     */
    private static boolean isValidSpeakerSource(ServerLevel level, BlockPos speakerPos, BlockPos djPos) {
        if (!level.isLoaded(speakerPos)) {
            return false;
        }

        return level.getBlockEntity(speakerPos) instanceof SpeakerHouseBlockEntity speaker
                && djPos.equals(speaker.getLinkedDjPos(level));
    }

    /**
     * Plain nearest source by squared distance to the block centre; returns null only for an empty
     * list.
     */
    private static PlaybackSource closestPlaybackSource(ServerPlayer player, List<BlockPos> sourcePositions) {
        PlaybackSource closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (BlockPos sourcePos : sourcePositions) {
            double distanceSqr = playbackDistanceSqr(player, sourcePos);
            if (distanceSqr < closestDistance) {
                closest = new PlaybackSource(sourcePos.immutable(), distanceSqr);
                closestDistance = distanceSqr;
            }
        }
        return closest;
    }

    // Prefers audible sources, then the louder one, then the one closest relative to its hearing range.
    private static PlaybackSource bestAudiblePlaybackSource(ServerPlayer player, ActivePlayback playback, List<BlockPos> sourcePositions) {
        PlaybackSource best = null;
        SourceSettings bestSettings = null;
        boolean bestAudible = false;
        double bestRangeRatio = Double.MAX_VALUE;
        for (BlockPos sourcePos : sourcePositions) {
            double distanceSqr = playbackDistanceSqr(player, sourcePos);
            SourceSettings settings = sourceSettings(playback.level(), playback, sourcePos);
            boolean audible = distanceSqr <= hearingRangeSqr(settings.hearingRange());
            // Ratio below 1 means audible. Example: A at 10 blocks with range 16 gives 100 / 256 ≈
            // 0.39 and B at 12 blocks with range 24 gives 144 / 576 = 0.25; at equal volume B wins
            // although farther, while a louder audible source would win regardless.
            double rangeRatio = distanceSqr / hearingRangeSqr(settings.hearingRange());
            if (best == null
                    || (audible && !bestAudible)
                    || (audible == bestAudible
                    && audible
                    && (settings.volumePercent() > bestSettings.volumePercent()
                    || (settings.volumePercent() == bestSettings.volumePercent() && rangeRatio < bestRangeRatio)))
                    || (!audible && !bestAudible && rangeRatio < bestRangeRatio)) {
                best = new PlaybackSource(sourcePos.immutable(), distanceSqr);
                bestSettings = settings;
                bestAudible = audible;
                bestRangeRatio = rangeRatio;
            }
        }
        return best;
    }

    /**
     * Resolves listener ids to online players still in this level; players who left or changed
     * dimension are skipped but stay in the id set.
     */
    private static List<ServerPlayer> listenersFor(ServerLevel level, Set<UUID> listenerIds) {
        List<ServerPlayer> listeners = new ArrayList<>();
        for (UUID listenerId : listenerIds) {
            ServerPlayer listener = level.getServer().getPlayerList().getPlayer(listenerId);
            if (listener != null && listener.level() == level) {
                listeners.add(listener);
            }
        }
        return listeners;
    }

    /**
     * Deep copy of the per-player windows so a replaced record and its successor never share an
     * inner set.
     */
    private static Map<UUID, Set<Integer>> copyCacheWindows(Map<UUID, Set<Integer>> windows) {
        Map<UUID, Set<Integer>> copy = new HashMap<>();
        for (Map.Entry<UUID, Set<Integer>> entry : windows.entrySet()) {
            copy.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        return copy;
    }

    /**
     * Index of the first entry with the same file path and file name, or -1.
     */
    private static int findEntryIndex(List<MusicMemoryItem.MusicEntry> entries, MusicMemoryItem.MusicEntry target) {
        for (int i = 0; i < entries.size(); i++) {
            if (sameMusicEntry(entries.get(i), target)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Entries are equal by file path and file name only, so a volume change does not break the
     * match; null on either side never matches.
     */
    private static boolean sameMusicEntry(MusicMemoryItem.MusicEntry first, MusicMemoryItem.MusicEntry second) {
        return first != null
                && second != null
                && Objects.equals(first.filePath(), second.filePath())
                && Objects.equals(first.fileName(), second.fileName());
    }

    /**
     * Repeat modes 1 and 2 pass through; any other value becomes 0.
     */
    private static int sanitizeRepeatMode(int repeatMode) {
        return repeatMode == 1 || repeatMode == 2 ? repeatMode : 0;
    }

    /**
     * Bounds by the DJ block's volume limits, unlike the per-track helper on the memory item.
     */
    private static int sanitizeVolumePercent(int volumePercent) {
        return Math.max(DjHouseBlockEntity.MIN_PLAYBACK_VOLUME_PERCENT,
                Math.min(DjHouseBlockEntity.MAX_PLAYBACK_VOLUME_PERCENT, volumePercent));
    }

    private static int sanitizeHearingRange(int hearingRange) {
        return Math.max(DjHouseBlockEntity.MIN_HEARING_RANGE,
                Math.min(DjHouseBlockEntity.MAX_HEARING_RANGE, hearingRange));
    }

    /**
     * Squares the sanitized range, so a range outside the limits is clamped before squaring.
     */
    private static double hearingRangeSqr(int hearingRange) {
        int safeRange = sanitizeHearingRange(hearingRange);
        return (double) safeRange * safeRange;
    }

    /**
     * Sync range is the largest allowed hearing range, so a player is considered for a playback
     * wherever any source setting could still reach them.
     */
    private static double playbackSyncRangeSqr() {
        return hearingRangeSqr(DjHouseBlockEntity.MAX_HEARING_RANGE);
    }

    /**
     * Live volume from the house when its chunk is loaded, otherwise the sanitized stored value.
     */
    private static int currentVolumePercent(ServerLevel level, BlockPos pos, int fallback) {
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof DjHouseBlockEntity house) {
            return house.getPlaybackVolumePercent();
        }
        return sanitizeVolumePercent(fallback);
    }

    /**
     * Live hearing range from the house when its chunk is loaded, otherwise the sanitized stored
     * value.
     */
    private static int currentHearingRange(ServerLevel level, BlockPos pos, int fallback) {
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof DjHouseBlockEntity house) {
            return house.getHearingRange();
        }
        return sanitizeHearingRange(fallback);
    }

    /**
     * Settings for one source: a registered area source uses its own values, the DJ block or an
     * unloaded position uses the DJ's settings, a loaded speaker uses its sanitized own values,
     * and anything else falls back to the DJ.
     */
    private static SourceSettings sourceSettings(ServerLevel level, ActivePlayback playback, BlockPos sourcePos) {
        if (sourcePos != null) {
            Map<BlockPos, MultiAreaSource> areaSources = MULTI_AREA_SOURCES.get(new PlaybackKey(level, playback.pos()));
            MultiAreaSource areaSource = areaSources == null ? null : areaSources.get(sourcePos);
            if (areaSource != null) {
                return new SourceSettings(areaSource.volumePercent(), areaSource.hearingRange());
            }
        }

        if (sourcePos == null || sourcePos.equals(playback.pos()) || !level.isLoaded(sourcePos)) {
            return new SourceSettings(currentVolumePercent(level, playback.pos(), playback.volumePercent()), currentHearingRange(level, playback.pos(), playback.hearingRange()));
        }

        if (level.getBlockEntity(sourcePos) instanceof SpeakerHouseBlockEntity speaker) {
            return new SourceSettings(sanitizeVolumePercent(speaker.getPlaybackVolumePercent()), sanitizeHearingRange(speaker.getHearingRange()));
        }

        return new SourceSettings(currentVolumePercent(level, playback.pos(), playback.volumePercent()), currentHearingRange(level, playback.pos(), playback.hearingRange()));
    }

    /**
     * Clamps an offset into the track at index. Example: durations [180000], index 0 gives 200000
     * → 180000 and -50 → 0; an index outside the list gives 0, and a duration below 1 counts as 1.
     */
    private static long clampPositionMillis(List<Long> durationsMillis, int index, long positionMillis) {
        if (index < 0 || index >= durationsMillis.size()) {
            return 0L;
        }
        long duration = Math.max(1L, durationsMillis.get(index));
        return Math.max(0L, Math.min(duration, positionMillis));
    }

    /**
     * Sends the paused state to each listener still online in the playback's level, with the full
     * current source list.
     */
    private static void sendPausedSync(PausedPlayback paused) {
        List<BlockPos> sourcePositions = playbackSourcePositions(paused.level(), paused.pos());
        for (UUID listenerId : paused.listenerIds()) {
            ServerPlayer listener = paused.level().getServer().getPlayerList().getPlayer(listenerId);
            if (listener != null && listener.level() == paused.level()) {
                sendToPlayer(listener, paused.syncPacket(sourcePositions));
            }
        }
    }

    /**
     * True when this player was never synced or the last sync is at least
     * ACTIVE_RESYNC_INTERVAL_TICKS old.
     */
    private static boolean shouldResyncActivePlayback(ActivePlayback playback, UUID playerId, long gameTime) {
        Long lastSyncGameTime = playback.lastSyncGameTimeByPlayer().get(playerId);
        return lastSyncGameTime == null || gameTime - lastSyncGameTime >= ACTIVE_RESYNC_INTERVAL_TICKS;
    }

    /**
     * Records the sync time first, then sends the active state with only the player's best source
     * and that source's settings, so each client plays from a single position.
     */
    private static void sendActiveSync(ServerPlayer player, ActivePlayback playback, List<BlockPos> sourcePositions) {
        playback.lastSyncGameTimeByPlayer().put(player.getUUID(), playback.level().getGameTime());
        PlaybackSource source = bestAudiblePlaybackSource(player, playback, sourcePositions);
        BlockPos sourcePos = source == null ? playback.pos() : source.pos();
        SourceSettings settings = sourceSettings(playback.level(), playback, sourcePos);
        ObleLixMod.LOGGER.trace(
                "DJ server sync to {} at {}: index={}, startPos={}ms, startGameTime={}, volume={}%, hearingRange={}, sources={}",
                player.getGameProfile().getName(),
                playback.pos(),
                playback.startIndex(),
                playback.startPositionMillis(),
                playback.startGameTime(),
                settings.volumePercent(),
                settings.hearingRange(),
                sourcePositions
        );
        sendToPlayer(player, playback.syncPacket(List.of(sourcePos), settings.volumePercent(), settings.hearingRange()));
    }

    /**
     * Squared distance from the player to the centre of the block, for example block (10, 64, -3)
     * is measured at (10.5, 64.5, -2.5).
     */
    private static double playbackDistanceSqr(ServerPlayer player, BlockPos pos) {
        double centerX = pos.getX() + 0.5D;
        double centerY = pos.getY() + 0.5D;
        double centerZ = pos.getZ() + 0.5D;
        return player.distanceToSqr(centerX, centerY, centerZ);
    }

    /**
     * Keeps a player on one playback per level by dropping them from every other active playback
     * there, each with a stop packet.
     */
    private static void removePlayerFromOtherPlaybacks(ServerPlayer player, ActivePlayback keepPlayback) {
        for (ActivePlayback playback : ACTIVE_PLAYBACKS.values()) {
            if (playback != keepPlayback && playback.level() == player.level()) {
                removePlayerFromPlayback(playback, player, true);
            }
        }
    }

    /**
     * Clears all per-player data for this playback; when the player was not a listener it returns
     * before sending anything.
     */
    private static void removePlayerFromPlayback(ActivePlayback playback, ServerPlayer player, boolean notifyStop) {
        UUID playerId = player.getUUID();
        if (!playback.listenerIds().remove(playerId)) {
            return;
        }

        playback.lastCacheCenterByPlayer().remove(playerId);
        playback.cacheWindowByPlayer().remove(playerId);
        playback.lastSyncGameTimeByPlayer().remove(playerId);
        playback.sourcePosByPlayer().remove(playerId);
        if (notifyStop) {
            sendToPlayer(player, DjPlaybackSyncPacket.stop(playback.pos(), playback.pos()));
        }
    }

    /**
     * Drops pending starts and late listeners of this level older than PENDING_TIMEOUT_TICKS;
     * other levels are left for their own ticks.
     */
    private static void cleanupExpiredPending(ServerLevel level) {
        long gameTime = level.getGameTime();
        PENDING_PLAYBACKS.entrySet().removeIf(entry -> entry.getValue().level() == level && gameTime - entry.getValue().createdGameTime() > PENDING_TIMEOUT_TICKS);
        PENDING_LISTENERS.entrySet().removeIf(entry -> entry.getValue().key().level() == level && gameTime - entry.getValue().createdGameTime() > PENDING_TIMEOUT_TICKS);
    }

    /**
     * Drops every pending start and late listener for this block, so ready reports arriving
     * afterwards find nothing and are ignored.
     */
    private static void abortPendingAt(ServerLevel level, BlockPos pos) {
        PENDING_PLAYBACKS.entrySet().removeIf(entry -> entry.getValue().level() == level && entry.getValue().pos().equals(pos));
        PENDING_LISTENERS.entrySet().removeIf(entry -> entry.getValue().key().level() == level && entry.getValue().key().pos().equals(pos));
    }

    /**
     * Scans all pending late listeners for this player and this playback's block.
     */
    private static boolean hasPendingListener(ActivePlayback playback, UUID playerId) {
        PlaybackKey key = new PlaybackKey(playback.level(), playback.pos());
        return PENDING_LISTENERS.values().stream().anyMatch(pending -> pending.key().equals(key) && pending.playerId().equals(playerId));
    }

    /**
     * Starts a late join for one player: the files around the current index and a prepare packet
     * go out now, and the player is attached only when their ready report arrives and matches this
     * playback.
     */
    private static void beginPendingListener(ActivePlayback playback, ServerPlayer player, int currentIndex) {
        PlaybackKey key = new PlaybackKey(playback.level(), playback.pos());
        UUID playerId = player.getUUID();
        // Any earlier late join of this player, at any block, is discarded so they prepare for one
        // playback at a time.
        PENDING_LISTENERS.entrySet().removeIf(entry -> entry.getValue().playerId().equals(playerId));

        List<Integer> window = DjPlaybackTimeline.cacheWindowIndexes(currentIndex, playback.entries().size(), playback.cacheRadius(), playback.repeatMode());
        UUID prepareId = UUID.randomUUID();
        // Start tick and playlist are recorded so a ready report can be matched against a playback
        // that was restarted or rebuilt in the meantime.
        PENDING_LISTENERS.put(prepareId, new PendingListener(
                key,
                playerId,
                playback.startGameTime(),
                playback.entries(),
                new HashSet<>(window),
                playback.level().getGameTime()
        ));
        ObleLixMod.LOGGER.debug(
                "DJ server prepare late listener {} at {}: index={}, files={}",
                player.getGameProfile().getName(),
                playback.pos(),
                currentIndex,
                window
        );
        sendFilesForIndexes(playback.level(), playback.entries(), List.of(player), window);
        sendToPlayer(player, new DjPlaybackPreparePacket(prepareId, playback.pos(), playback.entries(), List.of(currentIndex)));
    }

    /**
     * Completes a late join. The entry is removed as soon as it matches the sender and position,
     * so a failed report is only logged and the next player tick may begin a new attempt.
     */
    private static void handlePendingListenerReady(DjPlaybackReadyPacket packet, ServerPlayer sender) {
        PendingListener pending = PENDING_LISTENERS.get(packet.prepareId());
        if (pending == null || !pending.playerId().equals(sender.getUUID()) || !pending.key().pos().equals(packet.pos())) {
            return;
        }

        PENDING_LISTENERS.remove(packet.prepareId());
        if (!packet.ready()) {
            ObleLixMod.LOGGER.warn("DJ late listener prepare failed for {} from {}", packet.pos(), sender.getGameProfile().getName());
            return;
        }

        ActivePlayback active = ACTIVE_PLAYBACKS.get(pending.key());
        // A different start tick or playlist means the playback was restarted or rebuilt while the
        // client prepared, so the report is discarded.
        if (active == null || active.startGameTime() != pending.startGameTime() || !active.entries().equals(pending.entries()) || sender.level() != active.level()) {
            return;
        }

        DjPlaybackTimeline.Position position = active.positionAt(active.level().getGameTime());
        List<BlockPos> sourcePositions = playbackSourcePositions(active.level(), active.pos());
        PlaybackSource source = bestAudiblePlaybackSource(sender, active, sourcePositions);
        // The player must still have a source within sync range and the timeline must not have
        // ended when the report arrives.
        if (position.ended() || source == null || source.distanceSqr() > playbackSyncRangeSqr()) {
            return;
        }

        UUID playerId = sender.getUUID();
        removePlayerFromOtherPlaybacks(sender, active);
        active.listenerIds().add(playerId);
        // Seeds the cache window with what the late prepare sent, so the window update below only
        // sends files that entered since.
        active.cacheWindowByPlayer().put(playerId, new HashSet<>(pending.cacheWindow()));
        active.lastCacheCenterByPlayer().put(playerId, position.index());
        active.sourcePosByPlayer().put(playerId, source.pos());
        updatePlayerCacheWindow(active, sender, position.index());
        sendActiveSync(sender, active, sourcePositions);
        ObleLixMod.LOGGER.debug(
                "DJ late listener ready for {} from {} at index={}",
                packet.pos(),
                sender.getGameProfile().getName(),
                position.index()
        );
    }

    /**
     * Shows a message to the player who asked for the pending start, if they are online; redstone
     * starts have no requester.
     */
    private static void notifyRequester(PendingPlayback pending, Component message) {
        if (pending.requesterId() == null) {
            return;
        }

        ServerPlayer requester = pending.level().getServer().getPlayerList().getPlayer(pending.requesterId());
        if (requester != null) {
            requester.displayClientMessage(message, true);
        }
    }

    /**
     * Reads whole-second durations of every entry from the server's files and converts them to
     * milliseconds. Any entry that is not a DJ music reference, cannot be read, or reaches the
     * configured maximum makes the whole result empty.
     */
    static List<Long> readDurationsMillis(ServerLevel level, List<MusicMemoryItem.MusicEntry> entries) {
        List<Long> durations = new ArrayList<>();
        for (MusicMemoryItem.MusicEntry entry : entries) {
            if (!HouseDataFiles.isDjMusicReference(entry.filePath())) {
                return List.of();
            }

            try {
                long durationSeconds = HouseDataFiles.readMp3DurationSeconds(HouseDataFiles.resolveServerDjMusic(level, entry.filePath()));
                // The limit is exclusive: with a maximum of 600 seconds, a 600-second file already
                // rejects the list.
                if (durationSeconds < 0L || durationSeconds >= CommonConfig.MAX_MP3_DURATION_SECONDS.get()) {
                    return List.of();
                }
                // Example: 185 seconds gives 185000 ms; a reported 0 seconds becomes 1 ms so no
                // track has zero length.
                durations.add(Math.max(1L, durationSeconds * 1000L));
            } catch (IOException exception) {
                return List.of();
            }
        }
        return List.copyOf(durations);
    }

    /**
     * Formats the configured maximum as minutes and zero-padded seconds, for example 600 gives
     * 10:00 and 95 gives 1:35.
     */
    private static String durationLimitText() {
        int seconds = CommonConfig.MAX_MP3_DURATION_SECONDS.get();
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Sends this player only the files whose indexes newly entered the window around currentIndex
     * and stores the new window. Example: previous window {2, 3, 4} and new window {3, 4, 5} send
     * only index 5. Returns true when the centre index changed.
     */
    private static boolean updatePlayerCacheWindow(ActivePlayback playback, ServerPlayer player, int currentIndex) {
        UUID playerId = player.getUUID();
        List<Integer> window = DjPlaybackTimeline.cacheWindowIndexes(currentIndex, playback.entries().size(), playback.cacheRadius(), playback.repeatMode());
        Set<Integer> previousWindow = playback.cacheWindowByPlayer().getOrDefault(playerId, Set.of());
        List<Integer> missingIndexes = window.stream()
                .filter(index -> !previousWindow.contains(index))
                .toList();
        if (!missingIndexes.isEmpty()) {
            sendFilesForIndexes(playback.level(), playback.entries(), List.of(player), missingIndexes);
        }

        playback.cacheWindowByPlayer().put(playerId, new HashSet<>(window));
        Integer previousCenter = playback.lastCacheCenterByPlayer().put(playerId, currentIndex);
        return !Objects.equals(previousCenter, currentIndex);
    }

    /**
     * Sends each file behind the given indexes to all targets once per call, even if several
     * indexes share a file name. Out-of-range indexes, non-DJ references and paths that are not
     * regular files are skipped.
     */
    static void sendFilesForIndexes(ServerLevel level, List<MusicMemoryItem.MusicEntry> entries, List<ServerPlayer> targets, List<Integer> indexes) {
        Set<String> sent = new HashSet<>();
        for (int index : indexes) {
            if (index < 0 || index >= entries.size()) {
                continue;
            }

            MusicMemoryItem.MusicEntry entry = entries.get(index);
            if (!HouseDataFiles.isDjMusicReference(entry.filePath())) {
                continue;
            }

            String fileName = HouseDataFiles.djFileName(entry.filePath());
            if (!sent.add(fileName)) {
                continue;
            }

            Path file = HouseDataFiles.resolveServerDjMusic(level, entry.filePath());
            if (Files.isRegularFile(file)) {
                sendFile(targets, fileName, file);
            }
        }
    }

    /**
     * Streams a file as chunk packets to every target. Empty files and files above the chunk
     * packet's maximum size are refused with a warning; read errors are logged and end the
     * transfer.
     */
    private static void sendFile(List<ServerPlayer> targets, String fileName, Path file) {
        try {
            long size = Files.size(file);
            if (size <= 0L || size > DjMusicFileChunkPacket.MAX_FILE_BYTES) {
                ObleLixMod.LOGGER.warn("DJ server refused oversized or empty file {}: {} bytes", fileName, size);
                return;
            }

            int chunkSize = DjMusicFileChunkPacket.CHUNK_SIZE;
            // Rounds up to whole chunks: a 2500-byte file with a chunk size of 1000 gives (2500 +
            // 999) / 1000 = 3 chunks.
            int totalChunks = Math.max(1, (int) ((size + chunkSize - 1L) / chunkSize));
            ObleLixMod.LOGGER.debug(
                    "DJ server send file {}: size={} bytes, chunks={}, targets={}",
                    fileName,
                    size,
                    totalChunks,
                    playerNames(targets)
            );
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[chunkSize];
                int chunkIndex = 0;
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    // The read buffer is reused on the next read, so each packet gets its own
                    // array: a full read is cloned and a short read copied to its length.
                    byte[] data = read == buffer.length ? buffer.clone() : Arrays.copyOf(buffer, read);
                    DjMusicFileChunkPacket packet = new DjMusicFileChunkPacket(fileName, chunkIndex, totalChunks, data);
                    for (ServerPlayer target : targets) {
                        sendToPlayer(target, packet);
                    }
                    chunkIndex++;
                }
            }
        } catch (IOException exception) {
            ObleLixMod.LOGGER.warn("DJ server failed to send file {}", fileName, exception);
        }
    }

    /**
     * Player names as a list string, used only in debug logs.
     */
    private static String playerNames(List<ServerPlayer> players) {
        return players.stream()
                .map(player -> player.getGameProfile().getName())
                .toList()
                .toString();
    }

    /**
     * Broadcasts to every player in the dimension; used for stops when no listener set is known.
     */
    private static void sendToDimension(ServerLevel level, DjPlaybackSyncPacket packet) {
        PacketDistributor.sendToPlayersInDimension(level, packet);
    }

    /**
     * Sends one payload to one player through the NeoForge distributor.
     */
    private static void sendToPlayer(ServerPlayer player, CustomPacketPayload packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    /**
     * Map key for all per-block state; equality comes from the record's level and position
     * components, and callers pass immutable positions.
     */
    private record PlaybackKey(ServerLevel level, BlockPos pos) {
    }

    /**
     * Playlist with durations in the same order and the sanitized repeat mode; the empty instance
     * signals that no playlist could be built.
     */
    private record PlaybackEntries(List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int repeatMode) {
        private static PlaybackEntries empty() {
            return new PlaybackEntries(List.of(), List.of(), 0);
        }
    }

    /**
     * A chosen source position together with its squared distance to a player.
     */
    private record PlaybackSource(BlockPos pos, double distanceSqr) {
    }

    /**
     * Registration time and sanitized settings of one area source; the time drives expiry in
     * addMultiAreaSources.
     */
    private record MultiAreaSource(long updatedGameTime, int volumePercent, int hearingRange) {
    }

    /**
     * Volume and hearing range resolved for one source by sourceSettings.
     */
    private record SourceSettings(int volumePercent, int hearingRange) {
    }

    /**
     * The playback nearest to the player in this tick and the source that made it nearest.
     */
    private record PreferredPlayback(ActivePlayback playback, BlockPos sourcePos) {
    }

    /**
     * A prepared start waiting for ready reports. Entries, durations and settings are fixed at
     * prepare time; the waiting set shrinks as reports arrive, and createdGameTime drives the
     * timeout.
     */
    private record PendingPlayback(
            ServerLevel level,
            BlockPos pos,
            List<MusicMemoryItem.MusicEntry> entries,
            List<Long> durationsMillis,
            int cacheRadius,
            int repeatMode,
            int startIndex,
            int volumePercent,
            int hearingRange,
            Set<UUID> targetPlayerIds,
            Set<UUID> waitingPlayerIds,
            @Nullable UUID requesterId,
            long createdGameTime
    ) {
    }

    /**
     * A late join waiting for one player's ready report; startGameTime and entries identify which
     * version of the playback the files were sent for.
     */
    private record PendingListener(
            PlaybackKey key,
            UUID playerId,
            long startGameTime,
            List<MusicMemoryItem.MusicEntry> entries,
            Set<Integer> cacheWindow,
            long createdGameTime
    ) {
    }

    /**
     * Paused state: the index and offset where playback stopped, with the listener data to carry
     * back on resume.
     */
    private record PausedPlayback(
            ServerLevel level,
            BlockPos pos,
            List<MusicMemoryItem.MusicEntry> entries,
            List<Long> durationsMillis,
            int cacheRadius,
            int repeatMode,
            int pausedIndex,
            long pausedPositionMillis,
            int volumePercent,
            int hearingRange,
            Set<UUID> listenerIds,
            Map<UUID, Integer> lastCacheCenterByPlayer,
            Map<UUID, Set<Integer>> cacheWindowByPlayer,
            Map<UUID, BlockPos> sourcePosByPlayer
    ) {
        /**
         * Builds the paused sync with the DJ position in both position slots, the full source list
         * and the stored settings.
         */
        private DjPlaybackSyncPacket syncPacket(List<BlockPos> sourcePositions) {
            return DjPlaybackSyncPacket.pause(
                    pos,
                    pos,
                    sourcePositions,
                    entries,
                    durationsMillis,
                    pausedIndex,
                    pausedPositionMillis,
                    cacheRadius,
                    repeatMode,
                    volumePercent,
                    hearingRange
            );
        }

        /**
         * Copy with new entries only; durations are kept, which holds because only per-track
         * volume changes through this path. Listener collections are shared with the original.
         */
        private PausedPlayback withEntries(List<MusicMemoryItem.MusicEntry> entries) {
            return new PausedPlayback(
                    level,
                    pos,
                    entries,
                    durationsMillis,
                    cacheRadius,
                    repeatMode,
                    pausedIndex,
                    pausedPositionMillis,
                    volumePercent,
                    hearingRange,
                    listenerIds,
                    lastCacheCenterByPlayer,
                    cacheWindowByPlayer,
                    sourcePosByPlayer
            );
        }
    }

    /**
     * Running state. A track position is never stored; clients and server compute it from
     * startIndex, startPositionMillis and startGameTime at any tick, so listeners joining later
     * land on the same point in the music.
     */
    private record ActivePlayback(
            ServerLevel level,
            BlockPos pos,
            List<MusicMemoryItem.MusicEntry> entries,
            List<Long> durationsMillis,
            int cacheRadius,
            int repeatMode,
            int startIndex,
            long startPositionMillis,
            long startGameTime,
            int volumePercent,
            int hearingRange,
            Set<UUID> listenerIds,
            Map<UUID, Integer> lastCacheCenterByPlayer,
            Map<UUID, Set<Integer>> cacheWindowByPlayer,
            Map<UUID, BlockPos> sourcePosByPlayer,
            Map<UUID, Long> lastSyncGameTimeByPlayer
    ) {
        /**
         * Delegates to the shared timeline helper with this record's durations, start point and
         * repeat mode.
         */
        private DjPlaybackTimeline.Position positionAt(long gameTime) {
            return DjPlaybackTimeline.positionAt(durationsMillis, startIndex, startPositionMillis, startGameTime, gameTime, repeatMode);
        }

        private DjPlaybackSyncPacket syncPacket(List<BlockPos> sourcePositions) {
            return syncPacket(sourcePositions, volumePercent, hearingRange);
        }

        /**
         * Builds the play sync with the DJ position in both position slots and the given settings,
         * sanitized again before sending.
         */
        private DjPlaybackSyncPacket syncPacket(List<BlockPos> sourcePositions, int volumePercent, int hearingRange) {
            return DjPlaybackSyncPacket.play(
                    pos,
                    pos,
                    sourcePositions,
                    entries,
                    durationsMillis,
                    startIndex,
                    startPositionMillis,
                    startGameTime,
                    cacheRadius,
                    repeatMode,
                    DjPlaybackControlPacket.sanitizeVolumePercent(volumePercent),
                    DjPlaybackControlPacket.sanitizeHearingRange(hearingRange)
            );
        }

        /**
         * Returns this very instance when the sanitized values are unchanged, which callers test
         * by identity. Otherwise the copy shares all listener collections with the original, so
         * listener changes stay visible through either record.
         */
        private ActivePlayback withSettings(int volumePercent, int hearingRange) {
            int safeVolumePercent = DjPlaybackControlPacket.sanitizeVolumePercent(volumePercent);
            int safeHearingRange = DjPlaybackControlPacket.sanitizeHearingRange(hearingRange);
            if (this.volumePercent == safeVolumePercent && this.hearingRange == safeHearingRange) {
                return this;
            }
            return new ActivePlayback(
                    level,
                    pos,
                    entries,
                    durationsMillis,
                    cacheRadius,
                    repeatMode,
                    startIndex,
                    startPositionMillis,
                    startGameTime,
                    safeVolumePercent,
                    safeHearingRange,
                    listenerIds,
                    lastCacheCenterByPlayer,
                    cacheWindowByPlayer,
                    sourcePosByPlayer,
                    lastSyncGameTimeByPlayer
            );
        }

        /**
         * Copy with new entries only, keeping the start point and durations; the listener
         * collections are shared with the original record.
         */
        private ActivePlayback withEntries(List<MusicMemoryItem.MusicEntry> entries) {
            return new ActivePlayback(
                    level,
                    pos,
                    entries,
                    durationsMillis,
                    cacheRadius,
                    repeatMode,
                    startIndex,
                    startPositionMillis,
                    startGameTime,
                    volumePercent,
                    hearingRange,
                    listenerIds,
                    lastCacheCenterByPlayer,
                    cacheWindowByPlayer,
                    sourcePosByPlayer,
                    lastSyncGameTimeByPlayer
            );
        }
    }
}
