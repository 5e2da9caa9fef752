/*
 * Plays DJ and speaker house music on the client by decoding MP3 files with the JLayer decoder and
 * writing PCM to a Java Sound line, with one daemon thread per playback session. Two concurrent
 * maps, both keyed by origin position, hold running sessions and paused snapshots; network
 * handlers create, replace, snapshot or stop entries, and the audio threads remove their own
 * session when they exit. Each client tick sets volume from the player's distance to the nearest
 * source block, stops sessions whose block is gone, resumes paused snapshots that come back into
 * range, and every 20 ticks prunes the local cache directory to files near the current track. A
 * single personal-player key competes with house playback, and the personalPriority flag decides
 * which side wins.
 */
package com.oblelix.client.sound;

import com.oblelix.ObleLixMod;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.item.MusicPlayerItem;
import com.oblelix.registry.ModBlocks;
import com.oblelix.util.DjPlaybackTimeline;
import com.oblelix.util.HouseDataFiles;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and helpers; the private constructor keeps it from being instantiated,
 * and all playback state lives in the two maps below.
 */
public final class DjMusicPlayer {
	/**
	 * Sentinel key for the personal player. isPersonalKey compares against it with equals, and
	 * personal playback is always treated as being at distance 0, so it is never faded or paused
	 * by range.
	 */
	public static final BlockPos PERSONAL_PLAYER_POS = MusicPlayerItem.PERSONAL_PLAYBACK_POS;
	/**
	 * Running sessions keyed by origin position. Audio threads remove themselves here from their
	 * own finally block, which is why the map must tolerate access from threads other than the
	 * client thread.
	 */
	private static final ConcurrentMap<BlockPos, PlaybackSession> SESSIONS = new ConcurrentHashMap<>();
	/**
	 * Snapshots that can become sessions again. clientTick resumes only those with autoResume set
	 * and a source within hearing range.
	 */
	private static final ConcurrentMap<BlockPos, PausedPlayback> PAUSED_SESSIONS = new ConcurrentHashMap<>();
	/**
	 * Upper bound on each sleep while waiting for a scheduled start, so a stop is noticed within a
	 * quarter second.
	 */
	private static final int POLL_INTERVAL_MS = 250;
	/**
	 * A cached track is polled for up to 10 s at 50 ms steps, which is at most about 200 file
	 * checks before the thread gives up waiting.
	 */
	private static final long CACHE_WAIT_TIMEOUT_MILLIS = 10_000L;
	private static final long CACHE_WAIT_POLL_MILLIS = 50L;
	/**
	 * At the usual 20 client ticks per second this prunes the cache about once a second, on top of
	 * the prunes that follow each play, stop or pause.
	 */
	private static final int CACHE_PRUNE_INTERVAL_TICKS = 20;
	/**
	 * A repeated sync for the same track that lands within 1.5 s of the local position keeps the
	 * running session instead of restarting audio, which would cause an audible gap.
	 */
	private static final long ACTIVE_SYNC_POSITION_TOLERANCE_MILLIS = 1_500L;
	/**
	 * Within 4 blocks of the nearest source the configured volume applies unfaded; distanceVolume
	 * fades only beyond this.
	 */
	private static final double FULL_VOLUME_DISTANCE = 4.0D;
	/**
	 * Tick counter for cache pruning, touched only by clientTick.
	 */
	private static int cachePruneTicks;
	/**
	 * When true, a running personal session stops house playback and house sync packets are
	 * ignored. When false, house playback pauses the personal session and a personal request waits
	 * while any house session exists.
	 */
	private static volatile boolean personalPriority = true;
	/**
	 * Total time shutdown shares across all audio threads, measured against one deadline rather
	 * than per thread.
	 */
	private static final long SHUTDOWN_WAIT_MILLIS = 3_000L;
	/**
	 * How long a replaced session's thread is joined before the next one starts, so two threads
	 * rarely write audio at once.
	 */
	private static final long RESTART_WAIT_MILLIS = 1_000L;

	/**
	 * Snapshot for display: positionMillis is clamped to [0, durationMillis] and remainingMillis
	 * is their difference, so it is never negative.
	 */
	public record PlaybackStatus(String fileName, String displayName, long positionMillis, long durationMillis, long remainingMillis) {
	}

	private DjMusicPlayer() {
	}

	/**
	 * Turning priority on while a personal session exists immediately stops every other running
	 * session and drops every other paused snapshot.
	 */
	public static void setPersonalPriority(boolean personalPriorityEnabled) {
		personalPriority = personalPriorityEnabled;
		if (personalPriorityEnabled && SESSIONS.containsKey(PERSONAL_PLAYER_POS)) {
			stopOtherPlaybacks(PERSONAL_PLAYER_POS);
		}
	}

	/**
	 * Repeat mode is applied to a running personal session by rebasing its timeline, and to a
	 * paused one by rebuilding the record, since records are immutable; the paused copy is only
	 * rebuilt when the mode actually changes.
	 */
	public static void setPersonalSettings(boolean personalPriorityEnabled, int repeatMode) {
		setPersonalPriority(personalPriorityEnabled);
		int safeRepeatMode = sanitizeRepeatMode(repeatMode);
		PlaybackSession session = SESSIONS.get(PERSONAL_PLAYER_POS);
		if (session != null) {
			session.updateRepeatMode(safeRepeatMode, Minecraft.getInstance());
		}
		PausedPlayback paused = PAUSED_SESSIONS.get(PERSONAL_PLAYER_POS);
		if (paused != null && paused.repeatMode() != safeRepeatMode) {
			PAUSED_SESSIONS.put(PERSONAL_PLAYER_POS, new PausedPlayback(
				paused.originPos(),
				paused.sourcePositions(),
				paused.entries(),
				paused.durationsMillis(),
				paused.startIndex(),
				paused.startPositionMillis(),
				paused.startGameTime(),
				paused.cacheRadius(),
				paused.autoResume(),
				safeRepeatMode,
				paused.volumePercent(),
				paused.hearingRange()
			));
		}
	}

	/**
	 * Looks up by exact key first, then by origin, so asking about an origin position finds a
	 * session stored under it.
	 */
	public static boolean isPlaying(BlockPos pos) {
		PlaybackSession session = sessionFor(pos);
		return session != null && session.isRunning();
	}

	/**
	 * A running session wins over a paused snapshot; null means nothing is known, or the timeline
	 * for that playlist has ended.
	 */
	public static PlaybackStatus getPlaybackStatus(BlockPos pos) {
		PlaybackSession session = sessionFor(pos);
		if (session != null && session.isRunning()) {
			return session.status(Minecraft.getInstance());
		}
		PausedPlayback paused = pausedPlaybackFor(pos);
		return paused == null ? null : paused.status(Minecraft.getInstance());
	}

	/**
	 * Local start with no durations, so each track counts as 1 ms for timeline purposes. A start
	 * tick of 0 makes the session untimed, so it follows decoder progress instead of world time.
	 */
	public static void play(BlockPos pos, List<MusicMemoryItem.MusicEntry> entries) {
		playFromNetwork(pos, entries, List.of(), 0, 0L, 0L, 0, 0);
	}

	/**
	 * Convenience overloads fill in one source at the given position, 100% volume and a 64-block
	 * hearing range.
	 */
	public static void playFromNetwork(BlockPos pos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius, int repeatMode) {
		playFromNetwork(pos, pos, List.of(pos), entries, durationsMillis, startIndex, startPositionMillis, startGameTime, cacheRadius, repeatMode, 100, 64);
	}

	public static void playFromNetwork(BlockPos pos, BlockPos originPos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius, int repeatMode) {
		playFromNetwork(pos, originPos, List.of(pos), entries, durationsMillis, startIndex, startPositionMillis, startGameTime, cacheRadius, repeatMode, 100, 64);
	}

	public static void playFromNetwork(BlockPos pos, BlockPos originPos, List<BlockPos> sourcePositions, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius, int repeatMode) {
		playFromNetwork(pos, originPos, sourcePositions, entries, durationsMillis, startIndex, startPositionMillis, startGameTime, cacheRadius, repeatMode, 100, 64);
	}

	/**
	 * Main entry for a play sync. It validates inputs, computes where the shared timeline is now,
	 * applies the personal-versus-house rules, keeps a matching session running, and otherwise
	 * parks the request as paused or starts a new session. The order matters: priority checks come
	 * before any session is touched, and the old session is stopped only after the new one is in
	 * the map.
	 */
	public static void playFromNetwork(BlockPos pos, BlockPos originPos, List<BlockPos> sourcePositions, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius, int repeatMode, int volumePercent, int hearingRange) {
		BlockPos fallbackPos = pos.immutable();
		BlockPos originKey = originPos == null ? fallbackPos : originPos.immutable();
		// Sessions are keyed by origin, not by the packet position, so packets from several
		// speakers sharing one origin map to a single session; pos is used only when originPos is
		// null.
		BlockPos key = originKey;
		List<BlockPos> safeSourcePositions = normalizeSourcePositions(originKey, sourcePositions);
		int safeVolumePercent = sanitizeVolumePercent(volumePercent);
		int safeHearingRange = sanitizeHearingRange(hearingRange);
		// Entries without a path cannot be resolved, so they are dropped; durations are then
		// matched to the remaining entries by position.
		List<MusicMemoryItem.MusicEntry> playableEntries = entries.stream()
			.filter(entry -> entry.filePath() != null && !entry.filePath().isBlank())
			.toList();
		if (playableEntries.isEmpty()) {
			ObleLixMod.LOGGER.warn("DJ playback ignored at {} for {}: no playable entries in sync packet", key, originKey);
			showMessage(Component.translatable("message.oblelix.dj_house.no_music"));
			return;
		}
		List<Long> safeDurationsMillis = normalizeDurations(playableEntries.size(), durationsMillis);
		int safeRepeatMode = sanitizeRepeatMode(repeatMode);
		// With a start tick of 0 this is simply the clamped start index and offset. With a real
		// start tick the timeline derives the current track and offset from world time elapsed
		// since that tick.
		DjPlaybackTimeline.Position position = playbackPosition(safeDurationsMillis, startGameTime, startIndex, startPositionMillis, safeRepeatMode);
		// A finished world playback starts nothing, but a prune still runs so files kept for it
		// can be released.
		if (position.ended()) {
			ObleLixMod.LOGGER.info("DJ playback ignored at {}: world playback has already ended", key);
			pruneCachedMusic();
			return;
		}

		boolean personalPlayback = isPersonalKey(key);
		// Personal request while house music plays and priority is off: store it as an auto-resume
		// snapshot. clientTick skips resuming it until no house session remains.
		if (personalPlayback && !personalPriority && hasActiveHousePlayback()) {
			PAUSED_SESSIONS.put(key, new PausedPlayback(originKey, safeSourcePositions, playableEntries, safeDurationsMillis, startIndex, startPositionMillis, startGameTime, Math.max(0, cacheRadius), true, safeRepeatMode, safeVolumePercent, safeHearingRange));
			return;
		}
		// House request while a personal session runs with priority on is dropped entirely,
		// without storing a snapshot.
		if (!personalPlayback && personalPriority && SESSIONS.containsKey(PERSONAL_PLAYER_POS)) {
			return;
		}
		// House request with priority off pushes the personal session into a paused snapshot so it
		// can resume later.
		if (!personalPlayback && !personalPriority && SESSIONS.containsKey(PERSONAL_PLAYER_POS)) {
			pause(PERSONAL_PLAYER_POS);
		}

		Minecraft minecraft = Minecraft.getInstance();
		PlaybackSession currentSession = SESSIONS.get(key);
		// If the running session already plays the same playlist within tolerance, only its
		// sources, volume and range are refreshed, and audio continues uninterrupted.
		if (currentSession != null && currentSession.matchesActiveSync(originKey, playableEntries, safeDurationsMillis, safeSourcePositions, position, safeRepeatMode, safeVolumePercent, safeHearingRange, minecraft)) {
			pruneCachedMusic();
			return;
		}

		// Other keys are cleared first; the session under this key is read afterwards because
		// stopOtherPlaybacks never removes the kept key.
		stopOtherPlaybacks(key);
		PlaybackSession oldSession = SESSIONS.get(key);
		// Any older snapshot under this key is superseded by the state in this packet.
		PAUSED_SESSIONS.remove(key);
		// With no world, no player or a pause screen open, the request is stored as an auto-resume
		// snapshot and any replaced session is shut down, so the next client tick can pick it up.
		if (!canPlayAtCurrentClientPosition(minecraft)) {
			ObleLixMod.LOGGER.info("DJ playback at {} paused until client is close to a playback source", key);
			PAUSED_SESSIONS.put(key, new PausedPlayback(originKey, safeSourcePositions, playableEntries, safeDurationsMillis, startIndex, startPositionMillis, startGameTime, Math.max(0, cacheRadius), true, safeRepeatMode, safeVolumePercent, safeHearingRange));
			stopReplacedSession(key, oldSession);
			pruneCachedMusic();
			return;
		}
		// Without a player, closestSourceDistance returns Double.MAX_VALUE, which always exceeds
		// the range and parks the request.
		double initialDistance = personalPlayback ? 0.0D : closestSourceDistance(minecraft, safeSourcePositions);
		if (initialDistance > safeHearingRange) {
			PAUSED_SESSIONS.put(key, new PausedPlayback(originKey, safeSourcePositions, playableEntries, safeDurationsMillis, startIndex, startPositionMillis, startGameTime, Math.max(0, cacheRadius), true, safeRepeatMode, safeVolumePercent, safeHearingRange));
			stopReplacedSession(key, oldSession);
			pruneCachedMusic();
			return;
		}

		// When the world start tick has already passed, the session is anchored at the current
		// tick with the already-advanced position. When it lies in the future it is kept, so the
		// thread waits until then.
		long sessionStartGameTime = sessionStartGameTime(minecraft, startGameTime);
		PlaybackSession session = new PlaybackSession(key, originKey, safeSourcePositions, playableEntries, safeDurationsMillis, position.index(), position.positionMillis(), sessionStartGameTime, Math.max(0, cacheRadius), safeRepeatMode, safeVolumePercent, safeHearingRange);
		if (minecraft != null && minecraft.player != null) {
			// The first volume is set before the thread starts, so the first decoded frame is
			// already attenuated for distance.
			float initialDistanceVolume = distanceVolume(initialDistance, safeHearingRange, safeVolumePercent);
			session.setDistanceVolume(initialDistanceVolume);
			ObleLixMod.LOGGER.info("DJ client playback accepted at {}: origin={}, entries={}, index={}, startPos={}ms, startGameTime={}, volume={}%, hearingRange={}, distance={}, distanceVolume={}, minecraftVolume={}, sources={}", key, originKey, playableEntries.size(), position.index(), position.positionMillis(), startGameTime, safeVolumePercent, safeHearingRange, formatDistance(initialDistance), String.format(Locale.ROOT, "%.3f", initialDistanceVolume), currentMinecraftVolume(initialDistanceVolume), safeSourcePositions);
		}
		// The new session goes into the map before the old thread is stopped. The old thread's
		// finally uses a conditional remove, so it cannot evict the new entry.
		SESSIONS.put(key, session);
		if (oldSession != null && oldSession != session) {
			oldSession.stop();
			oldSession.awaitShutdown(RESTART_WAIT_MILLIS);
		}
		session.start();
		pruneCachedMusic();
	}

	/**
	 * Removes the old session only if it is still the mapped value, then waits up to
	 * RESTART_WAIT_MILLIS for its thread to end.
	 */
	private static void stopReplacedSession(BlockPos key, PlaybackSession oldSession) {
		if (oldSession == null) {
			return;
		}
		SESSIONS.remove(key, oldSession);
		oldSession.stop();
		oldSession.awaitShutdown(RESTART_WAIT_MILLIS);
	}

	/**
	 * Stops everything tied to this position: the session and snapshot under the key, plus any
	 * running or paused entries whose origin equals it.
	 */
	public static void stop(BlockPos pos) {
		BlockPos key = pos.immutable();
		stopByPosition(key);
		pruneCachedMusic();
	}

	/**
	 * Always stops the exact key when its origin matches. With stopAll it also sweeps every entry
	 * belonging to that origin.
	 */
	public static void stopFromNetwork(BlockPos pos, BlockPos originPos, boolean stopAll) {
		BlockPos key = pos.immutable();
		BlockPos originKey = originPos == null ? key : originPos.immutable();
		stopExact(key, originKey);
		if (stopAll) {
			stopByPosition(originKey);
		}
		pruneCachedMusic();
	}

	private static void stopByPosition(BlockPos key) {
		PAUSED_SESSIONS.remove(key);
		PlaybackSession session = SESSIONS.remove(key);
		if (session != null) {
			session.stop();
		}
		// Iterates over a copy, so removals during the loop act on a fixed snapshot of entries.
		for (var entry : List.copyOf(SESSIONS.entrySet())) {
			if (entry.getValue().originPos.equals(key)) {
				PlaybackSession originSession = SESSIONS.remove(entry.getKey());
				if (originSession != null) {
					originSession.stop();
				}
			}
		}
		PAUSED_SESSIONS.entrySet().removeIf(pausedEntry -> pausedEntry.getValue().originPos().equals(key));
	}

	/**
	 * Removes only entries stored under key whose origin also equals originKey; conditional
	 * removes keep a concurrently replaced entry intact. Returns true if either map lost an entry.
	 */
	private static boolean stopExact(BlockPos key, BlockPos originKey) {
		boolean stopped = false;
		PausedPlayback paused = PAUSED_SESSIONS.get(key);
		if (paused != null && paused.originPos().equals(originKey)) {
			PAUSED_SESSIONS.remove(key, paused);
			stopped = true;
		}
		PlaybackSession session = SESSIONS.get(key);
		if (session != null && session.originPos.equals(originKey)) {
			if (SESSIONS.remove(key, session)) {
				session.stop();
				stopped = true;
			}
		}
		return stopped;
	}

	/**
	 * Pause overloads default to one source at pos, 100% volume and a 64-block hearing range.
	 */
	public static void pauseFromNetwork(BlockPos pos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int pausedIndex, long pausedPositionMillis, int cacheRadius, int repeatMode) {
		pauseFromNetwork(pos, pos, List.of(pos), entries, durationsMillis, pausedIndex, pausedPositionMillis, cacheRadius, repeatMode, 100, 64);
	}

	public static void pauseFromNetwork(BlockPos pos, BlockPos originPos, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int pausedIndex, long pausedPositionMillis, int cacheRadius, int repeatMode) {
		pauseFromNetwork(pos, originPos, List.of(pos), entries, durationsMillis, pausedIndex, pausedPositionMillis, cacheRadius, repeatMode, 100, 64);
	}

	public static void pauseFromNetwork(BlockPos pos, BlockPos originPos, List<BlockPos> sourcePositions, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int pausedIndex, long pausedPositionMillis, int cacheRadius, int repeatMode) {
		pauseFromNetwork(pos, originPos, sourcePositions, entries, durationsMillis, pausedIndex, pausedPositionMillis, cacheRadius, repeatMode, 100, 64);
	}

	/**
	 * Stops the running session and stores a snapshot with start tick 0 and autoResume false. The
	 * position is therefore frozen at pausedIndex and pausedPositionMillis, and clientTick never
	 * resumes it; only a later play sync restarts it. An empty playable list clears any snapshot
	 * instead.
	 */
	public static void pauseFromNetwork(BlockPos pos, BlockPos originPos, List<BlockPos> sourcePositions, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int pausedIndex, long pausedPositionMillis, int cacheRadius, int repeatMode, int volumePercent, int hearingRange) {
		BlockPos fallbackPos = pos.immutable();
		BlockPos originKey = originPos == null ? fallbackPos : originPos.immutable();
		BlockPos key = originKey;
		List<BlockPos> safeSourcePositions = normalizeSourcePositions(originKey, sourcePositions);
		PlaybackSession session = SESSIONS.remove(key);
		if (session != null) {
			session.stop();
		}

		List<MusicMemoryItem.MusicEntry> playableEntries = entries.stream()
			.filter(entry -> entry.filePath() != null && !entry.filePath().isBlank())
			.toList();
		if (playableEntries.isEmpty()) {
			PAUSED_SESSIONS.remove(key);
			pruneCachedMusic();
			return;
		}
		PAUSED_SESSIONS.put(key, new PausedPlayback(originKey, safeSourcePositions, playableEntries, normalizeDurations(playableEntries.size(), durationsMillis), pausedIndex, pausedPositionMillis, 0L, Math.max(0, cacheRadius), false, sanitizeRepeatMode(repeatMode), sanitizeVolumePercent(volumePercent), sanitizeHearingRange(hearingRange)));
		pruneCachedMusic();
	}

	/**
	 * Resolves the cache directory under the game directory, or under the working directory when
	 * no Minecraft instance exists, returned as a normalized absolute path.
	 */
	public static Path clientDjCacheRoot() {
		Minecraft minecraft = Minecraft.getInstance();
		Path gameDirectory = minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
		return gameDirectory.resolve("oblelix").resolve("houses").resolve("dj").toAbsolutePath().normalize();
	}

	/**
	 * Both maps are cleared before sessions are stopped, so each thread's conditional remove in
	 * its finally finds nothing and stores no auto-resume snapshot.
	 */
	public static void stopAll() {
		List<PlaybackSession> sessions = List.copyOf(SESSIONS.values());
		SESSIONS.clear();
		PAUSED_SESSIONS.clear();
		for (PlaybackSession session : sessions) {
			session.stop();
		}
		pruneCachedMusic();
	}

	/**
	 * Copies the sessions first because stopAll clears the map. All threads then share one 3 s
	 * deadline for joining; after that every session has its line closed and is interrupted again.
	 */
	public static void shutdown() {
		List<PlaybackSession> sessions = List.copyOf(SESSIONS.values());
		stopAll();
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(SHUTDOWN_WAIT_MILLIS);
		for (PlaybackSession session : sessions) {
			long remainingNanos = deadline - System.nanoTime();
			if (remainingNanos <= 0L) {
				break;
			}
			session.awaitShutdown(TimeUnit.NANOSECONDS.toMillis(remainingNanos));
		}
		for (PlaybackSession session : sessions) {
			session.forceStopIfAlive();
		}
	}

	/**
	 * Each running session becomes an auto-resume snapshot that keeps its timeline anchor.
	 */
	public static void pauseAll() {
		for (BlockPos pos : List.copyOf(SESSIONS.keySet())) {
			pause(pos);
		}
	}

	/**
	 * Per-tick driver: pauses everything when there is no world or a pause screen is open,
	 * silences vanilla music while DJ audio runs, updates distance volume, stops sessions whose
	 * block is gone or whose timeline ended, resumes in-range snapshots, animates nearby mobs and
	 * prunes the cache periodically.
	 */
	public static void clientTick(Minecraft minecraft) {
		if (SESSIONS.isEmpty() && PAUSED_SESSIONS.isEmpty()) {
			return;
		}
		// Snapshots keep autoResume, so playback returns on its own once a world and player exist
		// again.
		if (minecraft.level == null || minecraft.player == null) {
			pauseAll();
			return;
		}

		if (minecraft.screen != null && minecraft.screen.isPauseScreen()) {
			pauseAll();
			return;
		}

		// Vanilla background music is stopped so it does not overlap DJ audio. It is checked again
		// after the resume loop because resumes may have added sessions.
		if (!SESSIONS.isEmpty()) {
			minecraft.getMusicManager().stopPlaying();
		}

		for (var entry : List.copyOf(SESSIONS.entrySet())) {
			BlockPos key = entry.getKey();
			PlaybackSession session = entry.getValue();
			// A house session stops when its chunk is loaded but the block there is no longer a DJ
			// or speaker house. Unloaded chunks are not checked, so distant sessions survive.
			if (!isPersonalKey(key) && isLoadedNonDjHouse(minecraft, session.pos)) {
				stop(session.pos);
				continue;
			}
			if (session.currentPosition(minecraft).ended()) {
				stop(session.pos);
				continue;
			}
			double distance = isPersonalKey(key) ? 0.0D : closestSourceDistance(minecraft, session.sourcePositions);
			// Out of range, the session is muted but keeps decoding, so it stays aligned with the
			// timeline and becomes audible again without seeking.
			if (distance > session.hearingRange) {
				session.setDistanceVolume(0.0F);
				session.logVolumeState(distance, 0.0F);
				continue;
			}
			float volume = distanceVolume(distance, session.hearingRange, session.volumePercent);
			session.setDistanceVolume(volume);
			session.logVolumeState(distance, volume);
		}

		for (var entry : List.copyOf(PAUSED_SESSIONS.entrySet())) {
			BlockPos pos = entry.getKey();
			if (!isPersonalKey(pos) && isLoadedNonDjHouse(minecraft, pos)) {
				PAUSED_SESSIONS.remove(pos);
				continue;
			}
			PausedPlayback paused = entry.getValue();
			// A personal snapshot waits while house music plays and priority is off, matching the
			// rule in playFromNetwork.
			if (isPersonalKey(pos) && !personalPriority && hasActiveHousePlayback()) {
				continue;
			}
			double distance = isPersonalKey(pos) ? 0.0D : closestSourceDistance(minecraft, paused.sourcePositions());
			// Snapshots created by pauseFromNetwork have autoResume false and are never resumed
			// here.
			if (distance <= paused.hearingRange() && paused.autoResume()) {
				resumePaused(pos, paused);
			}
		}

		if (!SESSIONS.isEmpty()) {
			minecraft.getMusicManager().stopPlaying();
		}
		updateDancingMusicMobs(minecraft);

		// The counter resets at 20, so the cache is pruned on every twentieth tick that gets this
		// far.
		if (++cachePruneTicks >= CACHE_PRUNE_INTERVAL_TICKS) {
			cachePruneTicks = 0;
			pruneCachedMusic();
		}
	}

	/**
	 * Only house sessions whose thread has finished waiting for its scheduled start count. Every
	 * living entity within 3 blocks of each source block is flagged as having a record playing
	 * nearby.
	 */
	private static void updateDancingMusicMobs(Minecraft minecraft) {
		if (minecraft == null || minecraft.level == null) {
			return;
		}
		for (var sessionEntry : SESSIONS.entrySet()) {
			if (isPersonalKey(sessionEntry.getKey()) || !sessionEntry.getValue().isRunning() || !sessionEntry.getValue().playbackStarted) {
				continue;
			}
			for (BlockPos sourcePos : sessionEntry.getValue().sourcePositions) {
				for (LivingEntity entity : minecraft.level.getEntitiesOfClass(LivingEntity.class, new AABB(sourcePos).inflate(3.0D))) {
					entity.setRecordPlayingNearby(sourcePos, true);
				}
			}
		}
	}

	/**
	 * Playback needs a world and a player, and no open pause screen.
	 */
	private static boolean canPlayAtCurrentClientPosition(Minecraft minecraft) {
		if (minecraft == null || minecraft.level == null || minecraft.player == null) {
			return false;
		}
		if (minecraft.screen != null && minecraft.screen.isPauseScreen()) {
			return false;
		}
		return true;
	}

	/**
	 * The session is removed before snapshotting, so its exiting thread finds nothing to remove
	 * and stores no second snapshot.
	 */
	private static void pause(BlockPos pos) {
		BlockPos key = pos.immutable();
		PlaybackSession session = SESSIONS.remove(key);
		if (session != null) {
			PAUSED_SESSIONS.put(key, session.pauseSnapshot());
		}
	}

	/**
	 * Every other running session is stopped. Other snapshots are discarded too, except a personal
	 * snapshot when a house key is kept with priority off. For example, keeping a house origin
	 * with priority off preserves a paused personal snapshot; with priority on it is dropped.
	 */
	private static void stopOtherPlaybacks(BlockPos keepPos) {
		BlockPos keepKey = keepPos.immutable();
		for (BlockPos pos : List.copyOf(SESSIONS.keySet())) {
			if (!pos.equals(keepKey)) {
				PlaybackSession session = SESSIONS.remove(pos);
				if (session != null) {
					session.stop();
				}
			}
		}
		PAUSED_SESSIONS.keySet().removeIf(otherPos -> !otherPos.equals(keepKey) && (!isPersonalKey(otherPos) || isPersonalKey(keepKey) || personalPriority));
	}

	private static boolean isPersonalKey(BlockPos pos) {
		return PERSONAL_PLAYER_POS.equals(pos);
	}

	/**
	 * Counts any non-personal key present in the map, whether or not its thread is still alive.
	 */
	private static boolean hasActiveHousePlayback() {
		return SESSIONS.keySet().stream().anyMatch(pos -> !isPersonalKey(pos));
	}

	/**
	 * The conditional remove makes a resume happen only once per snapshot, and it is skipped if a
	 * session already holds the key.
	 */
	private static void resumePaused(BlockPos pos, PausedPlayback paused) {
		if (SESSIONS.containsKey(pos) || !PAUSED_SESSIONS.remove(pos, paused)) {
			return;
		}
		// The position is recomputed from the snapshot. A timed snapshot has advanced with world
		// time while paused; an untimed one resumes at the stored track and offset.
		DjPlaybackTimeline.Position position = playbackPosition(paused.durationsMillis(), paused.startIndex(), paused.startPositionMillis(), paused.startGameTime(), paused.repeatMode());
		if (position.ended()) {
			pruneCachedMusic();
			return;
		}
		// The new session is anchored at the current tick, so even a previously untimed playback
		// follows world time from here on.
		long startGameTime = Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
		PlaybackSession session = new PlaybackSession(pos.immutable(), paused.originPos(), paused.sourcePositions(), paused.entries(), paused.durationsMillis(), position.index(), position.positionMillis(), startGameTime, paused.cacheRadius(), paused.repeatMode(), paused.volumePercent(), paused.hearingRange());
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null && minecraft.player != null) {
			session.setDistanceVolume(distanceVolume(isPersonalKey(pos) ? 0.0D : closestSourceDistance(minecraft, paused.sourcePositions()), paused.hearingRange(), paused.volumePercent()));
		}
		// A resumed personal session with priority on takes over from any house playback.
		if (isPersonalKey(pos) && personalPriority) {
			stopOtherPlaybacks(pos);
		}
		SESSIONS.put(pos.immutable(), session);
		session.start();
	}

	/**
	 * Prefers a live session under the exact key, then any live session whose origin matches;
	 * stopped or finished threads are ignored.
	 */
	private static PlaybackSession sessionFor(BlockPos pos) {
		BlockPos key = pos.immutable();
		PlaybackSession direct = SESSIONS.get(key);
		if (direct != null && direct.isRunning()) {
			return direct;
		}
		for (PlaybackSession session : SESSIONS.values()) {
			if (session.originPos.equals(key) && session.isRunning()) {
				return session;
			}
		}
		return null;
	}

	/**
	 * Exact key first, then the first snapshot whose origin matches.
	 */
	private static PausedPlayback pausedPlaybackFor(BlockPos pos) {
		BlockPos key = pos.immutable();
		PausedPlayback direct = PAUSED_SESSIONS.get(key);
		if (direct != null) {
			return direct;
		}
		for (PausedPlayback paused : PAUSED_SESSIONS.values()) {
			if (paused.originPos().equals(key)) {
				return paused;
			}
		}
		return null;
	}

	/**
	 * Immutable pause state. The compact constructor copies the lists and clamps every field; for
	 * example, with 3 durations a startIndex of 7 becomes 2 and a negative offset becomes 0.
	 */
	private record PausedPlayback(BlockPos originPos, List<BlockPos> sourcePositions, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius, boolean autoResume, int repeatMode, int volumePercent, int hearingRange) {
		private PausedPlayback {
			originPos = originPos.immutable();
			sourcePositions = normalizeSourcePositions(originPos, sourcePositions);
			entries = List.copyOf(entries);
			durationsMillis = List.copyOf(durationsMillis);
			startIndex = Mth.clamp(startIndex, 0, Math.max(0, durationsMillis.size() - 1));
			startPositionMillis = Math.max(0L, startPositionMillis);
			cacheRadius = Math.max(0, cacheRadius);
			repeatMode = sanitizeRepeatMode(repeatMode);
			volumePercent = sanitizeVolumePercent(volumePercent);
			hearingRange = sanitizeHearingRange(hearingRange);
		}

		/**
		 * Computes the current position from the stored anchor, so a timed snapshot reports
		 * world-time progress even while paused.
		 */
		private PlaybackStatus status(Minecraft minecraft) {
			DjPlaybackTimeline.Position position = playbackPosition(durationsMillis, startIndex, startPositionMillis, startGameTime, repeatMode);
			if (position.ended() || entries.isEmpty()) {
				return null;
			}
			int index = Mth.clamp(position.index(), 0, entries.size() - 1);
			MusicMemoryItem.MusicEntry entry = entries.get(index);
			long durationMillis = index < durationsMillis.size() ? Math.max(1L, durationsMillis.get(index)) : 1L;
			long positionMillis = Math.max(0L, Math.min(durationMillis, position.positionMillis()));
			return new PlaybackStatus(entry.fileName(), entry.displayName(), positionMillis, durationMillis, Math.max(0L, durationMillis - positionMillis));
		}
	}

	/**
	 * One playback on its own daemon thread. run resolves the playlist, waits for the scheduled
	 * start, then decodes tracks in order. Fields shared with the client thread are volatile, and
	 * the timeline anchor can be rebased while the thread runs.
	 */
	private static final class PlaybackSession implements Runnable {
		/**
		 * Size of the Java Sound line buffer, 64 KiB.
		 */
		private static final int AUDIO_BUFFER_BYTES = 64 * 1024;
		private final BlockPos pos;
		private final BlockPos originPos;
		/**
		 * Replaced as a whole list by updatePlaybackSourcesAndSettings, never modified in place.
		 */
		private volatile List<BlockPos> sourcePositions;
		private final List<MusicMemoryItem.MusicEntry> entries;
		private final List<Long> durationsMillis;
		/**
		 * Timeline anchor: the track and offset that were current at startGameTime. A start tick
		 * of 0 or less means untimed.
		 */
		private volatile int startIndex;
		private volatile long startPositionMillis;
		private volatile long startGameTime;
		private final int cacheRadius;
		private volatile int repeatMode;
		/**
		 * Wall-clock time at which audio may begin; 0 means start immediately.
		 */
		private final long playAtUnixMillis;
		private final Thread thread;
		private volatile boolean stopped;
		private volatile SourceDataLine audioLine;
		/**
		 * Decoder progress written by the audio thread and used as the position when the session
		 * is untimed.
		 */
		private volatile int trackIndex;
		private volatile long positionMillis;
		/**
		 * Read once per decoded frame, so volume changes take effect on the next frame written.
		 */
		private volatile float distanceVolume = 1.0F;
		private volatile int volumePercent;
		private volatile int hearingRange;
		/**
		 * Set once the scheduled wait is over; mob animation and auto-resume both need it.
		 */
		private volatile boolean playbackStarted;
		/**
		 * Marks a failed run so it is not parked for automatic resume.
		 */
		private volatile boolean failed;
		/**
		 * Starts at -1 so the first logVolumeState call always logs.
		 */
		private volatile int lastLoggedVolumeBucket = -1;

		/**
		 * Copies and clamps every input. The scheduled start time is derived here from the raw
		 * startGameTime, so it reflects world time at construction.
		 */
		private PlaybackSession(BlockPos pos, BlockPos originPos, List<BlockPos> sourcePositions, List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius, int repeatMode, int volumePercent, int hearingRange) {
			this.pos = pos.immutable();
			this.originPos = originPos.immutable();
			this.sourcePositions = normalizeSourcePositions(this.originPos, sourcePositions);
			this.entries = List.copyOf(entries);
			this.durationsMillis = List.copyOf(durationsMillis);
			this.startIndex = Math.max(0, startIndex);
			this.startPositionMillis = Math.max(0L, startPositionMillis);
			this.startGameTime = Math.max(0L, startGameTime);
			this.cacheRadius = Math.max(0, cacheRadius);
			this.repeatMode = sanitizeRepeatMode(repeatMode);
			this.volumePercent = sanitizeVolumePercent(volumePercent);
			this.hearingRange = sanitizeHearingRange(hearingRange);
			this.playAtUnixMillis = computePlayAtUnixMillis(startGameTime);
			this.trackIndex = this.startIndex;
			this.positionMillis = this.startPositionMillis;
			this.thread = new Thread(this, "ObleLix DJ Music");
			this.thread.setDaemon(true);
		}

		private void start() {
			thread.start();
		}

		/**
		 * False both before start() and after the thread exits, so a session that is created but
		 * not yet started never counts as a match.
		 */
		private boolean isRunning() {
			return !stopped && thread.isAlive();
		}

		/**
		 * Returns true only for a live session with the same origin, repeat mode, entries and
		 * durations, whose current track equals the sync track within
		 * ACTIVE_SYNC_POSITION_TOLERANCE_MILLIS, or when both sides have ended. For example, local
		 * track 2 at 61,000 ms against sync track 2 at 62,200 ms differs by 1,200 ms and matches,
		 * while 63,000 ms differs by 2,000 ms and forces a restart. On a match, sources, volume
		 * and range are refreshed.
		 */
		private boolean matchesActiveSync(
			BlockPos originPos,
			List<MusicMemoryItem.MusicEntry> entries,
			List<Long> durationsMillis,
			List<BlockPos> sourcePositions,
			DjPlaybackTimeline.Position syncPosition,
			int repeatMode,
			int volumePercent,
			int hearingRange,
			Minecraft minecraft
		) {
			if (!isRunning()
				|| !this.originPos.equals(originPos)
				|| this.repeatMode != sanitizeRepeatMode(repeatMode)
				|| !this.entries.equals(entries)
				|| !this.durationsMillis.equals(durationsMillis)) {
				return false;
			}
			DjPlaybackTimeline.Position current = currentPosition(minecraft);
			if (current.ended() || syncPosition.ended()) {
				boolean sameEndedState = current.ended() == syncPosition.ended();
				if (sameEndedState) {
					updatePlaybackSourcesAndSettings(sourcePositions, volumePercent, hearingRange);
				}
				return sameEndedState;
			}
			boolean samePosition = current.index() == syncPosition.index()
				&& Math.abs(current.positionMillis() - syncPosition.positionMillis()) <= ACTIVE_SYNC_POSITION_TOLERANCE_MILLIS;
			if (samePosition) {
				updatePlaybackSourcesAndSettings(sourcePositions, volumePercent, hearingRange);
			}
			return samePosition;
		}

		/**
		 * Distance volume is recomputed immediately from the new sources; beyond range it is set
		 * to 0 rather than faded.
		 */
		private void updatePlaybackSourcesAndSettings(List<BlockPos> sourcePositions, int volumePercent, int hearingRange) {
			this.sourcePositions = List.copyOf(sourcePositions);
			this.volumePercent = sanitizeVolumePercent(volumePercent);
			this.hearingRange = sanitizeHearingRange(hearingRange);
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft != null && minecraft.player != null) {
				double distance = closestSourceDistance(minecraft, this.sourcePositions);
				this.distanceVolume = distance > this.hearingRange ? 0.0F : distanceVolume(distance, this.hearingRange, this.volumePercent);
				logVolumeState(distance, this.distanceVolume);
			}
		}

		/**
		 * Rebases the anchor to the current track and offset at the current tick before switching
		 * modes, so the new mode applies only from now on. The audio thread reads repeatMode when
		 * each track ends.
		 */
		private synchronized void updateRepeatMode(int newRepeatMode, Minecraft minecraft) {
			int safeRepeatMode = sanitizeRepeatMode(newRepeatMode);
			if (repeatMode == safeRepeatMode) {
				return;
			}
			DjPlaybackTimeline.Position current = currentPosition(minecraft);
			if (!current.ended()) {
				startIndex = current.index();
				startPositionMillis = current.positionMillis();
				startGameTime = minecraft == null || minecraft.level == null ? 0L : minecraft.level.getGameTime();
			}
			repeatMode = safeRepeatMode;
		}

		/**
		 * Closing the line unblocks a write in progress and interrupting wakes any sleep; the
		 * playTrack write handler treats the resulting IllegalStateException as a normal stop.
		 */
		private void stop() {
			stopped = true;
			distanceVolume = 0.0F;
			closeAudioLine();
			thread.interrupt();
		}

		/**
		 * Non-positive timeouts return at once, because Thread.join(0) would wait forever. An
		 * interrupt while joining is restored on the calling thread.
		 */
		private void awaitShutdown(long timeoutMillis) {
			if (timeoutMillis <= 0L) {
				return;
			}
			try {
				thread.join(timeoutMillis);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
		}

		private void forceStopIfAlive() {
			closeAudioLine();
			thread.interrupt();
		}

		/**
		 * Stops the thread like stop() and captures where to continue. Untimed sessions store
		 * decoder progress; timed sessions store the original anchor, so a resume computes the
		 * position from world time including the paused interval.
		 */
		private PausedPlayback pauseSnapshot() {
			stopped = true;
			distanceVolume = 0.0F;
			closeAudioLine();
			thread.interrupt();
			boolean untimed = startGameTime <= 0L;
			return new PausedPlayback(originPos, sourcePositions, entries, durationsMillis, untimed ? trackIndex : startIndex, untimed ? positionMillis : startPositionMillis, startGameTime, cacheRadius, true, repeatMode, volumePercent, hearingRange);
		}

		private void setDistanceVolume(float distanceVolume) {
			this.distanceVolume = Mth.clamp(distanceVolume, 0.0F, 1.0F);
		}

		/**
		 * Logs only when the effective volume changes bucket. Buckets are tens of percent, with
		 * any nonzero volume at least 1: 57 maps to 5, 3 maps to 1 and 0 maps to 0.
		 */
		private void logVolumeState(double distance, float distanceVolume) {
			int minecraftVolume = currentMinecraftVolume(distanceVolume);
			int bucket = minecraftVolume <= 0 ? 0 : Math.max(1, minecraftVolume / 10);
			if (bucket == lastLoggedVolumeBucket) {
				return;
			}
			lastLoggedVolumeBucket = bucket;
			ObleLixMod.LOGGER.debug("DJ client volume state at {}: distance={}, distanceVolume={}, minecraftVolume={}, configuredVolume={}%, hearingRange={}, sources={}", pos, formatDistance(distance), String.format(Locale.ROOT, "%.3f", distanceVolume), minecraftVolume, volumePercent, hearingRange, sourcePositions);
		}

		/**
		 * Untimed sessions, or a missing world, fall back to decoder progress, which never reports
		 * ended.
		 */
		private DjPlaybackTimeline.Position currentPosition(Minecraft minecraft) {
			if (startGameTime <= 0L || minecraft == null || minecraft.level == null) {
				return new DjPlaybackTimeline.Position(trackIndex, positionMillis, false);
			}
			return DjPlaybackTimeline.positionAt(durationsMillis, startIndex, startPositionMillis, startGameTime, minecraft.level.getGameTime(), repeatMode);
		}

		private PlaybackStatus status(Minecraft minecraft) {
			DjPlaybackTimeline.Position position = currentPosition(minecraft);
			if (position.ended() || entries.isEmpty()) {
				return null;
			}
			int index = Mth.clamp(position.index(), 0, entries.size() - 1);
			MusicMemoryItem.MusicEntry entry = entries.get(index);
			long duration = index < durationsMillis.size() ? Math.max(1L, durationsMillis.get(index)) : 1L;
			long safePosition = Math.max(0L, Math.min(duration, position.positionMillis()));
			return new PlaybackStatus(entry.fileName(), entry.displayName(), safePosition, duration, Math.max(0L, duration - safePosition));
		}

		/**
		 * Collects cache file names for the indexes around the current track that
		 * DjPlaybackTimeline selects for the cache radius and repeat mode; an ended timeline keeps
		 * nothing.
		 */
		private Set<String> cacheWindowFileNames(Minecraft minecraft) {
			Set<String> keep = new HashSet<>();
			DjPlaybackTimeline.Position position = currentPosition(minecraft);
			if (position.ended()) {
				return keep;
			}
			for (int index : DjPlaybackTimeline.cacheWindowIndexes(position.index(), entries.size(), cacheRadius, repeatMode)) {
				String fileName = HouseDataFiles.djFileName(entries.get(index).filePath());
				if (!fileName.isBlank()) {
					keep.add(fileName);
				}
			}
			return keep;
		}

		/**
		 * Playback loop. Repeat mode 2 replays the same track, mode 1 wraps to index 0 after the
		 * last track, and any other mode returns after the last track. After the first track the
		 * seek resets to 0.
		 */
		@Override
		public void run() {
			try {
				List<Path> playlist = resolvePlaylist();
				if (playlist.isEmpty()) {
					failed = true;
					return;
				}
				waitUntilScheduledStart();
				int index = Mth.clamp(startIndex, 0, playlist.size() - 1);
				long seekMillis = startPositionMillis;
				playbackStarted = true;
				while (!stopped) {
					Path path = playlist.get(index);
					// Each cached reference gets its own wait, since a track later in the list may
					// still be downloading.
					if (HouseDataFiles.isDjMusicReference(entries.get(index).filePath())) {
						waitForCachedMusic(path);
					}
					// A missing file becomes an IOException, which is reported to the player as a
					// playback failure.
					if (!Files.isRegularFile(path)) {
						throw new IOException("Missing MP3 file: " + entries.get(index).displayName());
					}
					trackIndex = index;
					positionMillis = seekMillis;
					playTrack(path, seekMillis, entries.get(index).volumePercent());
					if (stopped) {
						return;
					}
					seekMillis = 0L;
					if (repeatMode == 2) {
						continue;
					}
					index++;
					if (index >= playlist.size()) {
						if (repeatMode == 1) {
							index = 0;
							continue;
						}
						return;
					}
				}
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			} catch (IOException | BitstreamException | DecoderException | LineUnavailableException exception) {
				if (!stopped) {
					failed = true;
					ObleLixMod.LOGGER.warn("DJ playback failed at {}", pos, exception);
					showMessage(Component.translatable("message.oblelix.dj_house.play_failed", "Java audio", safeErrorMessage(exception)));
				}
			} finally {
				closeAudioLine();
				boolean removed = SESSIONS.remove(pos, this);
				if (removed && shouldAutoResumeAfterExit()) {
					PAUSED_SESSIONS.putIfAbsent(pos, autoResumeSnapshot());
				}
				pruneCachedMusic();
			}
		}

		/**
		 * Sleeps in steps of at most 250 ms so a stop interrupts the wait quickly; for example, a
		 * 1.2 s delay takes five sleeps.
		 */
		private void waitUntilScheduledStart() throws InterruptedException {
			while (!stopped && playAtUnixMillis > 0L) {
				long remaining = playAtUnixMillis - System.currentTimeMillis();
				if (remaining <= 0L) {
					return;
				}
				Thread.sleep(Math.min(remaining, POLL_INTERVAL_MS));
			}
		}

		/**
		 * Seeks by decoding and discarding whole frames before the target, then trimming the first
		 * frame that crosses it. Frame length in microseconds comes from the sample count: 2,304
		 * interleaved samples at 2 channels and 44,100 Hz give 2,304 × 1,000,000 / 88,200 = 26,122
		 * µs.
		 */
		private void playTrack(Path path, long seekMillis, int trackVolumePercent) throws IOException, BitstreamException, DecoderException, LineUnavailableException {
			try (BufferedInputStream input = new BufferedInputStream(Files.newInputStream(path))) {
				Bitstream bitstream = new Bitstream(input);
				Decoder decoder = new Decoder();
				long decodedMicros = 0L;
				long seekMicros = seekMillis * 1000L;
				try {
					Header header;
					while (!stopped && (header = bitstream.readFrame()) != null) {
						SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
						int channels = samples.getChannelCount();
						int sampleRate = samples.getSampleFrequency();
						int sampleCount = samples.getBufferLength();
						long frameMicros = Math.max(1L, sampleCount * 1_000_000L / Math.max(1L, (long) channels * sampleRate));
						long frameEnd = decodedMicros + frameMicros;
						if (frameEnd <= seekMicros) {
							decodedMicros = frameEnd;
							bitstream.closeFrame();
							continue;
						}

						int firstSample = 0;
						// Partial-frame trim: a target 10 ms into a 44,100 Hz stereo frame skips
						// 441 sample frames, or 882 interleaved samples, rounded down to a whole
						// channel group.
						if (decodedMicros < seekMicros) {
							long skipFrames = (seekMicros - decodedMicros) * sampleRate / 1_000_000L;
							firstSample = (int) Math.min(sampleCount, skipFrames * channels);
							firstSample -= firstSample % Math.max(1, channels);
						}

						SourceDataLine line = ensureAudioLine(sampleRate, channels);
						// Gain is recomputed for every frame from the current distance volume,
						// game volume settings and the track's own volume.
						byte[] pcm = toPcm(samples.getBuffer(), firstSample, sampleCount, currentOutputGain(distanceVolume, trackVolumePercent));
						if (pcm.length > 0) {
							try {
								line.write(pcm, 0, pcm.length);
							} catch (IllegalStateException exception) {
								// A write failing after stop() has closed the line ends the track
								// quietly; while running, the exception propagates.
								if (!stopped) {
									throw exception;
								}
								return;
							}
						}
						decodedMicros = frameEnd;
						positionMillis = decodedMicros / 1000L;
						bitstream.closeFrame();
					}
					// Draining lets the buffered tail finish before the next track reuses or
					// replaces the line; it is skipped when stopping.
					SourceDataLine line = audioLine;
					if (!stopped && line != null) {
						line.drain();
					}
				} finally {
					bitstream.close();
				}
			}
		}

		/**
		 * Reuses the open line when the format matches; otherwise it opens a new signed 16-bit
		 * little-endian line, so tracks with a different rate or channel count reopen the device.
		 */
		private SourceDataLine ensureAudioLine(int sampleRate, int channels) throws LineUnavailableException {
			SourceDataLine current = audioLine;
			AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
			if (current != null && current.isOpen() && current.getFormat().matches(format)) {
				return current;
			}
			closeAudioLine();
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			SourceDataLine created = (SourceDataLine) AudioSystem.getLine(info);
			created.open(format, AUDIO_BUFFER_BYTES);
			created.start();
			audioLine = created;
			return created;
		}

		/**
		 * Converts samples to little-endian bytes, low byte first. Scaled values are clamped to
		 * the short range so loud samples saturate instead of wrapping: 20,000 at gain 2 becomes
		 * 32,767.
		 */
		private byte[] toPcm(short[] samples, int from, int to, float gain) {
			int length = Math.max(0, to - from);
			byte[] pcm = new byte[length * 2];
			float safeGain = Mth.clamp(gain, 0.0F, 2.0F);
			for (int i = 0; i < length; i++) {
				int scaled = Mth.clamp(Math.round(samples[from + i] * safeGain), Short.MIN_VALUE, Short.MAX_VALUE);
				pcm[i * 2] = (byte) (scaled & 0xFF);
				pcm[i * 2 + 1] = (byte) ((scaled >>> 8) & 0xFF);
			}
			return pcm;
		}

		/**
		 * Synchronized and nulls the field first, so the client thread's stop and the audio
		 * thread's cleanup cannot close the same line twice; close runs even if stop or flush
		 * throws.
		 */
		private synchronized void closeAudioLine() {
			SourceDataLine line = audioLine;
			audioLine = null;
			if (line == null) {
				return;
			}
			try {
				line.stop();
				line.flush();
			} finally {
				line.close();
			}
		}

		/**
		 * Uses the exception class name when there is no message, and caps messages at 300
		 * characters for the chat overlay.
		 */
		private String safeErrorMessage(Exception exception) {
			String message = exception.getMessage();
			if (message == null || message.isBlank()) {
				return exception.getClass().getSimpleName();
			}
			return message.length() > 300 ? message.substring(0, 300) : message;
		}

		/**
		 * Only a timed session that actually began playing, was not stopped and did not fail is
		 * parked again, and only while its world timeline has not ended.
		 */
		private boolean shouldAutoResumeAfterExit() {
			if (stopped || failed || !playbackStarted || startGameTime <= 0L) {
				return false;
			}
			return !currentPosition(Minecraft.getInstance()).ended();
		}

		private PausedPlayback autoResumeSnapshot() {
			return new PausedPlayback(originPos, sourcePositions, entries, durationsMillis, startIndex, startPositionMillis, startGameTime, cacheRadius, true, repeatMode, volumePercent, hearingRange);
		}

		/**
		 * Only the start entry must exist up front. A cached start entry is waited for, and a
		 * missing non-cached start file aborts with a message. An invalid path in any entry aborts
		 * the whole playlist.
		 */
		private List<Path> resolvePlaylist() {
			List<Path> playlist = new ArrayList<>();
			for (int i = 0; i < entries.size(); i++) {
				MusicMemoryItem.MusicEntry entry = entries.get(i);
				try {
					Path path = resolveClientMusicPath(entry.filePath());
					boolean cached = HouseDataFiles.isDjMusicReference(entry.filePath());
					if (i == startIndex && cached) {
						waitForCachedMusic(path);
					}
					if (i == startIndex && !Files.isRegularFile(path) && !cached) {
						ObleLixMod.LOGGER.warn("DJ playback missing current file for entry {} at {}", entry.displayName(), path);
						showMessage(Component.translatable("message.oblelix.dj_house.missing_file", entry.displayName()));
						return List.of();
					}
					playlist.add(path);
				} catch (InvalidPathException exception) {
					ObleLixMod.LOGGER.warn("DJ playback invalid path for entry {}", entry.displayName(), exception);
					showMessage(Component.translatable("message.oblelix.dj_house.missing_file", entry.displayName()));
					return List.of();
				}
			}
			return playlist;
		}

		/**
		 * Returns silently on timeout, stop or interrupt; callers check isRegularFile afterwards.
		 * The interrupt flag is restored so later waits also end.
		 */
		private void waitForCachedMusic(Path path) {
			long deadline = System.currentTimeMillis() + CACHE_WAIT_TIMEOUT_MILLIS;
			while (!stopped && !Files.isRegularFile(path) && System.currentTimeMillis() < deadline) {
				try {
					Thread.sleep(CACHE_WAIT_POLL_MILLIS);
				} catch (InterruptedException exception) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		/**
		 * Cache references resolve inside the client cache root by their DJ file name; anything
		 * else is treated as a local filesystem path.
		 */
		private Path resolveClientMusicPath(String filePath) {
			if (HouseDataFiles.isDjMusicReference(filePath)) {
				return clientDjCacheRoot().resolve(HouseDataFiles.djFileName(filePath)).toAbsolutePath().normalize();
			}
			return Path.of(filePath).toAbsolutePath().normalize();
		}

	}

	/**
	 * Drops nulls and duplicates while keeping order, falling back to the origin when nothing
	 * remains: [a, null, a, b] becomes [a, b], and an empty list becomes [origin].
	 */
	private static List<BlockPos> normalizeSourcePositions(BlockPos fallback, List<BlockPos> sourcePositions) {
		List<BlockPos> normalized = new ArrayList<>();
		if (sourcePositions != null) {
			for (BlockPos sourcePos : sourcePositions) {
				if (sourcePos == null) {
					continue;
				}
				BlockPos immutable = sourcePos.immutable();
				if (!normalized.contains(immutable)) {
					normalized.add(immutable);
				}
			}
		}
		if (normalized.isEmpty()) {
			normalized.add(fallback.immutable());
		}
		return List.copyOf(normalized);
	}

	/**
	 * Takes the minimum squared distance to the center of each source block and applies one square
	 * root. Double.MAX_VALUE without a player makes every range check fail.
	 */
	private static double closestSourceDistance(Minecraft minecraft, List<BlockPos> sourcePositions) {
		if (minecraft == null || minecraft.player == null || sourcePositions.isEmpty()) {
			return Double.MAX_VALUE;
		}
		double closestDistanceSqr = Double.MAX_VALUE;
		for (BlockPos sourcePos : sourcePositions) {
			closestDistanceSqr = Math.min(closestDistanceSqr, minecraft.player.distanceToSqr(Vec3.atCenterOf(sourcePos)));
		}
		return Math.sqrt(closestDistanceSqr);
	}

	/**
	 * True only for a loaded position that holds neither a DJ house nor a speaker house block;
	 * unloaded positions return false.
	 */
	private static boolean isLoadedNonDjHouse(Minecraft minecraft, BlockPos pos) {
		return minecraft.level != null
			&& minecraft.level.isLoaded(pos)
			&& !isDjPlaybackSourceBlock(minecraft, pos);
	}

	private static boolean isDjPlaybackSourceBlock(Minecraft minecraft, BlockPos pos) {
		return minecraft.level != null && (
			minecraft.level.getBlockState(pos).is(ModBlocks.DJ_HOUSE.get())
				|| minecraft.level.getBlockState(pos).is(ModBlocks.SPEAKER_HOUSE.get())
		);
	}

	/**
	 * The message is shown on the client thread, so audio threads can call this; true places it in
	 * the action bar overlay.
	 */
	private static void showMessage(Component message) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) {
			return;
		}
		minecraft.execute(() -> {
			if (minecraft.player != null) {
				minecraft.player.displayClientMessage(message, true);
			}
		});
	}

	/**
	 * Full configured volume up to 4 blocks, then a smoothstep fade to 0 at the hearing range.
	 * With range 64 and distance 34, progress is 30/60 = 0.5 and attenuation 0.5; at 49 blocks
	 * progress is 0.75, smoothstep 0.84375 and attenuation 0.15625.
	 */
	private static float distanceVolume(double distance, int hearingRange, int volumePercent) {
		int safeHearingRange = sanitizeHearingRange(hearingRange);
		if (distance > safeHearingRange) {
			return 0.0F;
		}
		float configuredVolume = sanitizeVolumePercent(volumePercent) / 100.0F;
		if (distance <= FULL_VOLUME_DISTANCE) {
			return configuredVolume;
		}
		double fadeDistance = Math.max(1.0D, safeHearingRange - FULL_VOLUME_DISTANCE);
		double progress = Mth.clamp((distance - FULL_VOLUME_DISTANCE) / fadeDistance, 0.0D, 1.0D);
		double attenuation = 1.0D - (progress * progress * (3.0D - 2.0D * progress));
		return configuredVolume * (float) attenuation;
	}

	/**
	 * Non-finite distances print as "unknown"; all others use two decimals with a fixed locale.
	 */
	private static String formatDistance(double distance) {
		if (!Double.isFinite(distance)) {
			return "unknown";
		}
		return String.format(Locale.ROOT, "%.2f", distance);
	}

	/**
	 * Effective percent for logging: master × records × distance volume. For example 0.5 × 0.8 ×
	 * 0.5 gives 20. Any positive result is reported as at least 1, and it returns 100 when options
	 * are unavailable.
	 */
	private static int currentMinecraftVolume(float distanceVolume) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.options == null) {
			return 100;
		}
		float volume = minecraft.options.getSoundSourceVolume(SoundSource.MASTER)
			* minecraft.options.getSoundSourceVolume(SoundSource.RECORDS)
			* Mth.clamp(distanceVolume, 0.0F, 1.0F);
		if (volume <= 0.0F) {
			return 0;
		}
		return Mth.clamp(Math.max(1, Math.round(volume * 100.0F)), 1, 100);
	}

	/**
	 * Output gain multiplies master, records, distance volume and the track's volume percent
	 * divided by 100, clamped to [0, 2]. Without options it returns 0, so audio is silent rather
	 * than full volume.
	 */
	private static float currentOutputGain(float distanceVolume, int trackVolumePercent) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.options == null) {
			return 0.0F;
		}
		float gain = minecraft.options.getSoundSourceVolume(SoundSource.MASTER)
			* minecraft.options.getSoundSourceVolume(SoundSource.RECORDS)
			* Mth.clamp(distanceVolume, 0.0F, 1.0F)
			* MusicMemoryItem.sanitizeVolumePercent(trackVolumePercent)
			/ 100.0F;
		return Mth.clamp(gain, 0.0F, 2.0F);
	}

	/**
	 * Converts ticks to wall-clock time at 50 ms per tick; a start 40 ticks ahead yields now plus
	 * 2,000 ms. Past, zero or no-world cases return 0, which means start immediately.
	 */
	private static long computePlayAtUnixMillis(long startGameTime) {
		if (startGameTime <= 0L) {
			return 0L;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.level == null) {
			return 0L;
		}
		long delayTicks = Math.max(0L, startGameTime - minecraft.level.getGameTime());
		return delayTicks <= 0L ? 0L : System.currentTimeMillis() + delayTicks * 50L;
	}

	private static DjPlaybackTimeline.Position playbackPosition(List<Long> durationsMillis, long startGameTime, int fallbackIndex, long fallbackPositionMillis) {
		return playbackPosition(durationsMillis, startGameTime, fallbackIndex, fallbackPositionMillis, 0);
	}

	/**
	 * The argument order here differs from the overloads below; this one reorders its arguments
	 * for the common form.
	 */
	private static DjPlaybackTimeline.Position playbackPosition(List<Long> durationsMillis, long startGameTime, int fallbackIndex, long fallbackPositionMillis, int repeatMode) {
		return playbackPosition(durationsMillis, fallbackIndex, fallbackPositionMillis, startGameTime, repeatMode);
	}

	private static DjPlaybackTimeline.Position playbackPosition(List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime) {
		return playbackPosition(durationsMillis, startIndex, startPositionMillis, startGameTime, 0);
	}

	/**
	 * Untimed input returns the clamped start, which counts as ended only when there are no
	 * durations. Timed input is evaluated by DjPlaybackTimeline at the current world tick with a
	 * normalized repeat mode.
	 */
	private static DjPlaybackTimeline.Position playbackPosition(List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int repeatMode) {
		if (startGameTime <= 0L) {
			int index = Mth.clamp(startIndex, 0, Math.max(0, durationsMillis.size() - 1));
			return new DjPlaybackTimeline.Position(index, Math.max(0L, startPositionMillis), durationsMillis.isEmpty());
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.level == null) {
			int index = Mth.clamp(startIndex, 0, Math.max(0, durationsMillis.size() - 1));
			return new DjPlaybackTimeline.Position(index, Math.max(0L, startPositionMillis), durationsMillis.isEmpty());
		}
		return DjPlaybackTimeline.positionAt(durationsMillis, startIndex, startPositionMillis, startGameTime, minecraft.level.getGameTime(), sanitizeRepeatMode(repeatMode));
	}

	/**
	 * Rebases a start tick that has already passed to the current tick, and leaves future or
	 * untimed values unchanged.
	 */
	private static long sessionStartGameTime(Minecraft minecraft, long startGameTime) {
		if (startGameTime <= 0L || minecraft == null || minecraft.level == null) {
			return startGameTime;
		}
		return minecraft.level.getGameTime() >= startGameTime ? minecraft.level.getGameTime() : startGameTime;
	}

	/**
	 * 1 loops the playlist and 2 repeats the current track in run; every other value becomes 0,
	 * which plays the list once.
	 */
	private static int sanitizeRepeatMode(int repeatMode) {
		return repeatMode == 1 || repeatMode == 2 ? repeatMode : 0;
	}

	private static int sanitizeVolumePercent(int volumePercent) {
		return Mth.clamp(volumePercent, 0, 100);
	}

	/**
	 * Hearing range is clamped to between 16 and 64 blocks.
	 */
	private static int sanitizeHearingRange(int hearingRange) {
		return Mth.clamp(hearingRange, 16, 64);
	}

	/**
	 * Always returns exactly entryCount durations. Missing or non-positive values become 1 ms; for
	 * example, 3 entries with [180000, 0] give [180000, 1, 1].
	 */
	private static List<Long> normalizeDurations(int entryCount, List<Long> durationsMillis) {
		List<Long> normalized = new ArrayList<>();
		for (int i = 0; i < entryCount; i++) {
			long duration = durationsMillis != null && i < durationsMillis.size() ? durationsMillis.get(i) : 1L;
			normalized.add(Math.max(1L, duration));
		}
		return List.copyOf(normalized);
	}

	/**
	 * Keeps files named by any running or paused playlist's cache window and deletes every other
	 * regular file under the root. Files ending in .part are never deleted. Paths are visited in
	 * reverse order, and I/O errors are ignored.
	 */
	private static void pruneCachedMusic() {
		Set<String> keep = desiredCacheFiles();
		Path root = DjMusicPlayer.clientDjCacheRoot();
		if (!Files.isDirectory(root)) {
			return;
		}
		try (var paths = Files.walk(root)) {
			paths
				.sorted(Comparator.reverseOrder())
				.filter(Files::isRegularFile)
				.filter(path -> !path.getFileName().toString().endsWith(".part"))
				.forEach(path -> deleteIfUnusedCacheFile(root, path, keep));
		} catch (IOException ignored) {
		}
	}

	/**
	 * Compares the path relative to the root, with forward slashes, against the keep set, so the
	 * names from djFileName must match that relative form for a file to be kept.
	 */
	private static void deleteIfUnusedCacheFile(Path root, Path path, Set<String> keep) {
		String relative = root.relativize(path.toAbsolutePath().normalize()).toString().replace('\\', '/');
		if (keep.contains(relative)) {
			return;
		}
		try {
			Files.deleteIfExists(path);
		} catch (IOException ignored) {
		}
	}

	/**
	 * Running sessions use their live position, while snapshots use their stored anchor through
	 * the static variant below.
	 */
	private static Set<String> desiredCacheFiles() {
		Set<String> keep = new HashSet<>();
		Minecraft minecraft = Minecraft.getInstance();
		for (PlaybackSession session : SESSIONS.values()) {
			keep.addAll(session.cacheWindowFileNames(minecraft));
		}
		for (var entry : PAUSED_SESSIONS.entrySet()) {
			keep.addAll(cacheWindowFileNames(entry.getValue().entries(), entry.getValue().durationsMillis(), entry.getValue().startIndex(), entry.getValue().startPositionMillis(), entry.getValue().startGameTime(), entry.getValue().cacheRadius(), entry.getValue().repeatMode()));
		}
		return keep;
	}

	/**
	 * Same window selection as the session method, but evaluated from a snapshot's fields; an
	 * ended timeline keeps no files.
	 */
	private static Set<String> cacheWindowFileNames(List<MusicMemoryItem.MusicEntry> entries, List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, int cacheRadius, int repeatMode) {
		Set<String> keep = new HashSet<>();
		DjPlaybackTimeline.Position position = playbackPosition(durationsMillis, startIndex, startPositionMillis, startGameTime, repeatMode);
		if (position.ended()) {
			return keep;
		}
		for (int index : DjPlaybackTimeline.cacheWindowIndexes(position.index(), entries.size(), cacheRadius, repeatMode)) {
			String fileName = HouseDataFiles.djFileName(entries.get(index).filePath());
			if (!fileName.isBlank()) {
				keep.add(fileName);
			}
		}
		return keep;
	}
}
