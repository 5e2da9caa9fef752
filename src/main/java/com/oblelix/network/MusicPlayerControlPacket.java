/*
 * Runs the server side of a personal music player whose menu is open in a machine house. handle
 * checks the open menu, finds the player's item by its id and dispatches on the action code.
 * Settings live in the item's tag under PlaybackVolume, RepeatMode, ShufflePlayback and
 * PersonalPriority. The running playback lives in the static PLAYBACKS map, one entry per player.
 * play builds a Playback, sends the audio files and a play sync packet; pause, seek, move and the
 * resync paths all rebuild through play with a position computed from game time. handlePlayerTick
 * must run each player tick to stop playback once the item or its music is gone, and forgetPlayer
 * drops the entry when a player leaves.
 */
package com.oblelix.network;

import com.oblelix.item.MusicMemoryItem;
import com.oblelix.item.MusicPlayerItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModItems;
import com.oblelix.util.DjPlaybackTimeline;
import com.oblelix.util.ItemDataHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MusicPlayerControlPacket(int containerId, int action, long value) implements CustomPacketPayload {
    public static final Type<MusicPlayerControlPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "music_player_control"));
    /**
     * Negative values are written as 0, so a value decoded on the server is never negative.
     */
    public static final StreamCodec<FriendlyByteBuf, MusicPlayerControlPacket> STREAM_CODEC = StreamCodec.of((buffer, packet) -> {
        buffer.writeVarInt(packet.containerId);
        buffer.writeVarInt(packet.action);
        buffer.writeVarLong(Math.max(0L, packet.value));
    }, buffer -> new MusicPlayerControlPacket(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarLong()));
    /**
     * The action codes decide how value is read: milliseconds for SEEK, an entry index for SELECT,
     * a percentage for SET_VOLUME and SET_TRACK_VOLUME; the other actions ignore it.
     */
    public static final int PAUSE = 0;
    public static final int PLAY = 1;
    public static final int SEEK = 2;
    public static final int PREVIOUS = 3;
    public static final int NEXT = 4;
    public static final int TOGGLE_SHUFFLE = 5;
    public static final int CYCLE_REPEAT = 6;
    public static final int SELECT = 7;
    public static final int SET_VOLUME = 8;
    public static final int SET_TRACK_VOLUME = 9;
    public static final int TOGGLE_PRIORITY = 10;
    /**
     * Holds at most one playback per player, keyed by player UUID. stop and forgetPlayer remove
     * entries.
     */
    private static final Map<UUID, Playback> PLAYBACKS = new HashMap<>();

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(MusicPlayerControlPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Acts only when the sender's open menu has the packet's container id and is a machine
            // house in music player mode.
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu.containerId == packet.containerId
                    && player.containerMenu instanceof MachineHouseMenu menu
                    && menu.isMusicPlayer()) {
                // An empty stack means the item with the menu's id was not found on the player,
                // and the packet is dropped without broadcasting.
                ItemStack stack = MusicPlayerItem.find(player, menu.getMusicPlayerId());
                if (stack.isEmpty()) return;
                if (packet.action == SET_VOLUME) {
                    // Clamped to 0..100, so 150 is stored as 100; resync then restarts playback
                    // from its current position so the client gets the new volume.
                    setInt(stack, "PlaybackVolume", (int) Math.max(0, Math.min(100, packet.value)));
                    resync(player, stack);
                } else if (packet.action == SET_TRACK_VOLUME) {
                    ItemStack memory = MusicPlayerItem.getMemory(stack);
                    int selected = MusicMemoryItem.getSelectedMusic(memory);
                    if (selected >= 0 && selected < MusicMemoryItem.getMusicCount(memory)) {
                        // The entry is read before the volume is changed, so its path and name can
                        // locate the same track in the playback's own list, which may be shuffled.
                        MusicMemoryItem.MusicEntry entry = MusicMemoryItem.getMusicEntries(memory).get(selected);
                        MusicMemoryItem.setMusicVolume(memory, selected, (int) packet.value);
                        // Stores the changed memory back into the player item before the live
                        // playback is updated.
                        MusicPlayerItem.setMemory(stack, memory);
                        updatePlaybackTrackVolume(player, stack, entry, (int) packet.value);
                    }
                } else if (packet.action == TOGGLE_PRIORITY) {
                    // The new flag is computed from the current one before writing; sendPriority
                    // reports it to the client, and resync restarts playback at its current
                    // position.
                    boolean next = !MusicPlayerItem.isPersonalPriority(stack);
                    ItemDataHelper.update(stack, tag -> tag.putBoolean("PersonalPriority", next));
                    sendPriority(player, stack);
                    resync(player, stack);
                } else if (packet.action == TOGGLE_SHUFFLE) {
                    // After the flip, restartIfPlaying rebuilds the order with newOrder set, which
                    // keeps the track that was playing.
                    ItemDataHelper.update(stack, tag -> tag.putBoolean("ShufflePlayback", !tag.getBoolean("ShufflePlayback")));
                    restartIfPlaying(player, stack);
                } else if (packet.action == CYCLE_REPEAT) {
                    int mode = getInt(stack, "RepeatMode", 0);
                    // Cycles 0 to 1 to 2 and back to 0; any stored value outside 0..2, such as 5,
                    // moves to 0.
                    int next = mode == 0 ? 1 : mode == 1 ? 2 : 0;
                    setInt(stack, "RepeatMode", next);
                    Playback playback = PLAYBACKS.get(player.getUUID());
                    if (playback != null) {
                        // The position is taken under the old repeat mode and the playback is
                        // re-anchored at the current game time, so the change never makes the
                        // timeline jump; only sendPriority tells the client the new mode.
                        var position = playback.position(player.serverLevel().getGameTime());
                        PLAYBACKS.put(player.getUUID(), playback.withRepeat(next, position, player.serverLevel().getGameTime()));
                    }
                    sendPriority(player, stack);
                } else if (packet.action == SELECT) {
                    ItemStack memory = MusicPlayerItem.getMemory(stack);
                    int index = (int) packet.value;
                    // A valid index changes the selection and stops playback; the next play then
                    // starts at the selected track.
                    if (memory.is(ModItems.MUSIC_MEMORY.get()) && index >= 0 && index < MusicMemoryItem.getMusicCount(memory)) {
                        MusicMemoryItem.setSelectedMusic(memory, index);
                        MusicPlayerItem.setMemory(stack, memory);
                        stop(player);
                    }
                } else if (packet.action == PAUSE) {
                    pause(player, stack);
                } else if (packet.action == PLAY) {
                    Playback playback = PLAYBACKS.get(player.getUUID());
                    // Only a paused playback is resumed at its frozen position; otherwise play
                    // gets no resume position, so it starts at the selected track and reshuffles
                    // if shuffle is on.
                    play(player, stack, playback != null && playback.paused ? playback.position(0L) : null, false);
                } else if (packet.action == SEEK) {
                    seek(player, stack, packet.value);
                } else if (packet.action == PREVIOUS) {
                    move(player, stack, -1);
                } else if (packet.action == NEXT) {
                    move(player, stack, 1);
                }
                // Sent after every action that reaches here, so menu data changed by the action
                // reaches the client.
                player.containerMenu.broadcastChanges();
            }
        });
    }

    /**
     * Stops playback once the item can no longer be found on the player or its memory has no
     * recorded music; players without a playback are skipped.
     */
    public static void handlePlayerTick(ServerPlayer player) {
        Playback playback = PLAYBACKS.get(player.getUUID());
        if (playback == null) return;
        ItemStack stack = MusicPlayerItem.find(player, playback.itemId);
        if (stack.isEmpty() || !MusicMemoryItem.hasRecordedMusic(MusicPlayerItem.getMemory(stack))) stop(player);
    }

    /**
     * Drops the entry without sending a stop packet to the client.
     */
    public static void forgetPlayer(UUID playerId) { PLAYBACKS.remove(playerId); }

    /**
     * Entries with a blank file path are skipped. Playback goes only to this player, from the
     * personal playback position. A resume position counts in the current playback's order; a new order keeps its
     * track.
     */
    private static void play(ServerPlayer player, ItemStack stack, DjPlaybackTimeline.Position resume, boolean newOrder) {
        // Tracks come from the memory with blank-path entries removed, and the selected index is
        // looked up in the unfiltered list.
        ItemStack memory = MusicPlayerItem.getMemory(stack);
        List<MusicMemoryItem.MusicEntry> allEntries = MusicMemoryItem.getMusicEntries(memory);
        List<MusicMemoryItem.MusicEntry> source = allEntries.stream().filter(entry -> entry.filePath() != null && !entry.filePath().isBlank()).toList();
        // The message appears on the action bar, and any existing playback is left unchanged.
        if (source.isEmpty()) { player.displayClientMessage(Component.translatable("message.oblelix.dj_house.no_music"), true); return; }
        MusicMemoryItem.MusicEntry selected = null;
        int selectedIndex = MusicMemoryItem.getSelectedMusic(memory);
        List<MusicMemoryItem.MusicEntry> entries = new ArrayList<>(source);
        // If the selected entry has a blank path it is not in entries, indexOf returns -1, and the
        // start index falls back to 0.
        if (selectedIndex >= 0 && selectedIndex < allEntries.size()) selected = allEntries.get(selectedIndex);
        // The previous playback is consulted only when a resume position is given, so a fresh play
        // always builds a new order.
        Playback previous = resume == null ? null : PLAYBACKS.get(player.getUUID());
        // A resumed, sought or resynced playback goes on in its own order, so its index still names the same track.
        if (previous != null && !newOrder) entries = new ArrayList<>(previous.entries);
        else if (getBoolean(stack, "ShufflePlayback", false)) Collections.shuffle(entries);
        // A new order (shuffle toggled) starts at the track that was playing, at its offset.
        if (previous != null && newOrder) {
            // Finds the track at the resume index in the old order and moves to its index in the
            // new one: old [A,B,C] resuming at 1 (B), shuffled to [C,A,B], resumes at index 2 at
            // the same offset.
            MusicMemoryItem.MusicEntry playing = previous.entries.get(Math.max(0, Math.min(resume.index(), previous.entries.size() - 1)));
            resume = new DjPlaybackTimeline.Position(Math.max(0, entries.indexOf(playing)), resume.positionMillis(), resume.ended());
        }
        int startIndex = selected == null ? 0 : Math.max(0, entries.indexOf(selected));
        long startPosition = 0L;
        // A resume position that is not ended overrides the selected track and is clamped into the
        // list, so index 7 in a 3-track list becomes 2.
        if (resume != null && !resume.ended()) { startIndex = Math.max(0, Math.min(resume.index(), entries.size() - 1)); startPosition = resume.positionMillis(); }
        ServerLevel level = player.serverLevel();
        List<Long> durations = DjPlaybackControlPacket.readDurationsMillis(level, entries);
        // With no durations, play returns before replacing the map entry, so any previous playback
        // stays stored.
        if (durations.isEmpty()) return;
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) all.add(i);
        // Every track in the order is sent to this player alone, not only the starting one.
        DjPlaybackControlPacket.sendFilesForIndexes(level, entries, List.of(player), all);
        int repeat = sanitizeRepeat(getInt(stack, "RepeatMode", 0));
        int volume = getInt(stack, "PlaybackVolume", 100);
        long gameTime = level.getGameTime();
        // Gives the item an id, so handlePlayerTick can find this item again on later ticks.
        UUID itemId = MusicPlayerItem.ensureId(stack);
        // Each new Playback starts unpaused and is anchored at the start index, start position and
        // current game time.
        Playback playback = new Playback(itemId, List.copyOf(entries), durations, startIndex, startPosition, gameTime, repeat, volume, false);
        PLAYBACKS.put(player.getUUID(), playback);
        sendPriority(player, stack);
        PacketDistributor.sendToPlayer(player, DjPlaybackSyncPacket.play(MusicPlayerItem.PERSONAL_PLAYBACK_POS, MusicPlayerItem.PERSONAL_PLAYBACK_POS,
                List.of(MusicPlayerItem.PERSONAL_PLAYBACK_POS), entries, durations, startIndex, startPosition, gameTime, entries.size(), repeat, volume, 64));
    }

    private static void pause(ServerPlayer player, ItemStack stack) {
        Playback playback = PLAYBACKS.get(player.getUUID());
        // Does nothing when no playback exists or it is already paused.
        if (playback == null || playback.paused) return;
        var pos = playback.position(player.serverLevel().getGameTime());
        // Freezes the current position as the new anchor; while paused, position returns that
        // anchor whatever the game time.
        Playback paused = playback.at(pos, true, player.serverLevel().getGameTime());
        PLAYBACKS.put(player.getUUID(), paused);
        PacketDistributor.sendToPlayer(player, DjPlaybackSyncPacket.pause(MusicPlayerItem.PERSONAL_PLAYBACK_POS, MusicPlayerItem.PERSONAL_PLAYBACK_POS,
                List.of(MusicPlayerItem.PERSONAL_PLAYBACK_POS), paused.entries, paused.durations, paused.startIndex, paused.startPosition, paused.entries.size(), paused.repeat, paused.volume, 64));
    }

    private static void seek(ServerPlayer player, ItemStack stack, long millis) {
        Playback p = PLAYBACKS.get(player.getUUID());
        if (p == null) return;
        // Keeps the current track and jumps to the requested offset; because play always creates
        // an unpaused playback, seeking while paused resumes playing.
        var current = p.position(player.serverLevel().getGameTime());
        restart(player, stack, new DjPlaybackTimeline.Position(Math.max(0, current.index()), Math.max(0L, millis), false));
    }

    private static void move(ServerPlayer player, ItemStack stack, int direction) {
        Playback p = PLAYBACKS.get(player.getUUID());
        // With no playback, Previous or Next simply starts playing from the selected track.
        if (p == null) { play(player, stack, null, false); return; }
        var current = p.position(player.serverLevel().getGameTime());
        int index = Math.max(0, current.index());
        // "Previous" more than 3 seconds into a track restarts the current track
        if (direction < 0 && current.positionMillis() > 3000L) direction = 0;
        // Wraps around the order: with 5 tracks, Previous from index 0 gives 4 and Next from index
        // 4 gives 0.
        index = Math.floorMod(index + direction, p.entries.size());
        restart(player, stack, new DjPlaybackTimeline.Position(index, 0L, false));
    }

    /**
     * play replaces the playback, keeping its order.
     */
    private static void restart(ServerPlayer player, ItemStack stack, DjPlaybackTimeline.Position position) { play(player, stack, position, false); }

    private static void restartIfPlaying(ServerPlayer player, ItemStack stack) {
        Playback p = PLAYBACKS.get(player.getUUID());
        // Passing newOrder makes play reshuffle or unshuffle while staying on the track that was
        // playing.
        if (p != null) play(player, stack, p.position(player.serverLevel().getGameTime()), true);
    }

    private static void updatePlaybackTrackVolume(ServerPlayer player, ItemStack stack, MusicMemoryItem.MusicEntry target, int volumePercent) {
        Playback playback = PLAYBACKS.get(player.getUUID());
        if (playback == null) return;
        List<MusicMemoryItem.MusicEntry> entries = new ArrayList<>(playback.entries);
        boolean changed = false;
        for (int i = 0; i < entries.size(); i++) {
            MusicMemoryItem.MusicEntry entry = entries.get(i);
            // Tracks are matched by file path and file name, so every copy of the same file in the
            // order gets the new volume.
            if (Objects.equals(entry.filePath(), target.filePath()) && Objects.equals(entry.fileName(), target.fileName())) {
                entries.set(i, entry.withVolumePercent(volumePercent));
                changed = true;
            }
        }
        if (!changed) return;
        Playback updated = playback.withEntries(List.copyOf(entries));
        // The updated entries must be stored before restart, because play copies the order from
        // the stored playback.
        PLAYBACKS.put(player.getUUID(), updated);
        // A running playback is restarted so the client hears the new track volume; a paused one
        // only gets a fresh pause sync.
        if (!playback.paused) {
            restart(player, stack, playback.position(player.serverLevel().getGameTime()));
            return;
        }
        PacketDistributor.sendToPlayer(player, DjPlaybackSyncPacket.pause(MusicPlayerItem.PERSONAL_PLAYBACK_POS, MusicPlayerItem.PERSONAL_PLAYBACK_POS,
                List.of(MusicPlayerItem.PERSONAL_PLAYBACK_POS), updated.entries, updated.durations, updated.startIndex, updated.startPosition, updated.entries.size(), updated.repeat, updated.volume, 64));
    }

    /**
     * Rebuilds the playback at its current position so the client receives the current settings
     * from the item.
     */
    private static void resync(ServerPlayer player, ItemStack stack) {
        Playback p = PLAYBACKS.get(player.getUUID());
        if (p == null) return;
        restart(player, stack, p.position(player.serverLevel().getGameTime()));
    }

    /**
     * Removes the player's playback and tells the client to stop its personal playback.
     */
    private static void stop(ServerPlayer player) { PLAYBACKS.remove(player.getUUID()); PacketDistributor.sendToPlayer(player, DjPlaybackSyncPacket.stop(MusicPlayerItem.PERSONAL_PLAYBACK_POS)); }
    /**
     * Sends the priority flag together with the repeat mode cut to 0..2, so the client gets both
     * settings in one packet.
     */
    private static void sendPriority(ServerPlayer player, ItemStack stack) { PacketDistributor.sendToPlayer(player, new MusicPlayerStatePacket(MusicPlayerItem.isPersonalPriority(stack), sanitizeRepeat(getInt(stack, "RepeatMode", 0)))); }
    /**
     * Falls back to the given default when the item has no tag or the key is missing.
     */
    private static int getInt(ItemStack stack, String key, int fallback) { CompoundTag tag = ItemDataHelper.getTag(stack); return tag != null && tag.contains(key) ? tag.getInt(key) : fallback; }
    private static boolean getBoolean(ItemStack stack, String key, boolean fallback) { CompoundTag tag = ItemDataHelper.getTag(stack); return tag != null && tag.contains(key) ? tag.getBoolean(key) : fallback; }
    private static void setInt(ItemStack stack, String key, int value) { ItemDataHelper.update(stack, tag -> tag.putInt(key, value)); }
    /**
     * Repeat modes other than 1 or 2 are treated as 0.
     */
    private static int sanitizeRepeat(int value) { return value == 1 || value == 2 ? value : 0; }

    /**
     * Anchors a timeline with a start track index, an offset in milliseconds and the game time it
     * began; the current position is derived from the elapsed game time using the track durations
     * and repeat mode.
     */
    private record Playback(UUID itemId, List<MusicMemoryItem.MusicEntry> entries, List<Long> durations, int startIndex, long startPosition, long startGameTime, int repeat, int volume, boolean paused) {
        private DjPlaybackTimeline.Position position(long gameTime) { return paused ? new DjPlaybackTimeline.Position(startIndex, startPosition, false) : DjPlaybackTimeline.positionAt(durations, startIndex, startPosition, startGameTime, gameTime, repeat); }
        /**
         * Re-anchors at the given position and game time, with negative indexes raised to 0.
         */
        private Playback at(DjPlaybackTimeline.Position pos, boolean paused, long gameTime) { return new Playback(itemId, entries, durations, Math.max(0, pos.index()), pos.positionMillis(), gameTime, repeat, volume, paused); }
        private Playback withRepeat(int newRepeat, DjPlaybackTimeline.Position pos, long gameTime) { return new Playback(itemId, entries, durations, Math.max(0, pos.index()), pos.positionMillis(), gameTime, sanitizeRepeat(newRepeat), volume, paused); }
        /**
         * Keeps the timeline anchor.
         */
        private Playback withEntries(List<MusicMemoryItem.MusicEntry> entries) { return new Playback(itemId, entries, durations, startIndex, startPosition, startGameTime, repeat, volume, paused); }
    }
}
