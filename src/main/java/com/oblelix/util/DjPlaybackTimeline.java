/*
 * Turns game time into a position within a playlist of track durations in milliseconds, and picks
 * the neighbouring track indexes worth keeping cached. positionAt converts elapsed ticks to
 * milliseconds at 50 per tick and adds the starting offset. It then walks the tracks from the
 * start index, with repeat modes for looping one track or the whole list. cacheWindowIndexes lists
 * the current track and then its neighbours within a radius, wrapping round under repeat-all.
 * Every method is a pure static function with no shared state.
 */
package com.oblelix.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DjPlaybackTimeline {
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_ALL = 1;
    public static final int REPEAT_ONE = 2;

    private static final long MILLIS_PER_TICK = 50L;

    private DjPlaybackTimeline() {
    }

    public static Position positionAt(List<Long> durationsMillis, long startGameTime, long currentGameTime) {
        return positionAt(durationsMillis, 0, 0L, startGameTime, currentGameTime);
    }

    public static Position positionAt(List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, long currentGameTime) {
        return positionAt(durationsMillis, startIndex, startPositionMillis, startGameTime, currentGameTime, REPEAT_NONE);
    }

    public static Position positionAt(List<Long> durationsMillis, int startIndex, long startPositionMillis, long startGameTime, long currentGameTime, int repeatMode) {
        if (durationsMillis == null || durationsMillis.isEmpty()) {
            return Position.endedPosition();
        }
        // Out-of-range start indexes are clamped to the first or last track, and negative offsets
        // become 0.
        int safeStartIndex = Math.max(0, Math.min(startIndex, durationsMillis.size() - 1));
        long safeStartPositionMillis = Math.max(0L, startPositionMillis);

        // Before playback begins, the start position is returned without advancing, capped at that
        // track's length.
        if (currentGameTime < startGameTime) {
            // Durations below 1 ms count as 1 ms here and in every later step, so the modulo never
            // divides by zero.
            long duration = Math.max(1L, durationsMillis.get(safeStartIndex));
            return new Position(safeStartIndex, Math.min(safeStartPositionMillis, duration), false);
        }

        // For example, a start offset of 1000 ms plus 40 elapsed ticks gives 1000 + 40 × 50 = 3000
        // ms.
        long elapsedMillis = safeStartPositionMillis + Math.max(0L, (currentGameTime - startGameTime) * MILLIS_PER_TICK);
        if (repeatMode == REPEAT_ONE) {
            long duration = Math.max(1L, durationsMillis.get(safeStartIndex));
            // Repeat-one loops the start track. With a 2500 ms track and 3000 ms elapsed, the
            // position is 500.
            return new Position(safeStartIndex, elapsedMillis % duration, false);
        }

        // For example, with durations [2000, 3000], start index 0 and 3000 ms elapsed: 3000 is not
        // below 2000, so 2000 is subtracted and the result is track 1 at 1000.
        for (int i = safeStartIndex; i < durationsMillis.size(); i++) {
            long duration = Math.max(1L, durationsMillis.get(i));
            if (elapsedMillis < duration) {
                return new Position(i, elapsedMillis, false);
            }
            elapsedMillis -= duration;
        }
        // Any time left over after the last track wraps over the length of the whole list, counted
        // from index 0. For example, with [2000, 3000] and 6000 ms elapsed, 1000 is left over,
        // 1000 % 5000 = 1000, and the result is track 0 at 1000.
        if (repeatMode == REPEAT_ALL) {
            long totalDurationMillis = totalDurationMillis(durationsMillis);
            if (totalDurationMillis <= 0L) {
                return Position.endedPosition();
            }
            elapsedMillis %= totalDurationMillis;
            for (int i = 0; i < durationsMillis.size(); i++) {
                long duration = Math.max(1L, durationsMillis.get(i));
                if (elapsedMillis < duration) {
                    return new Position(i, elapsedMillis, false);
                }
                elapsedMillis -= duration;
            }
        }
        // An ended position has index -1 and ended set to true.
        return Position.endedPosition();
    }

    public static List<Integer> cacheWindowIndexes(int currentIndex, int entryCount, int radius) {
        return cacheWindowIndexes(currentIndex, entryCount, radius, REPEAT_NONE);
    }

    public static List<Integer> cacheWindowIndexes(int currentIndex, int entryCount, int radius, int repeatMode) {
        List<Integer> indexes = new ArrayList<>();
        // Invalid input gives an empty, mutable list.
        if (entryCount <= 0 || currentIndex < 0 || currentIndex >= entryCount) {
            return indexes;
        }
        // The insertion order is kept: current, then forward, then backward. Wrapped indexes that
        // meet are dropped as duplicates.
        Set<Integer> uniqueIndexes = new LinkedHashSet<>();
        uniqueIndexes.add(currentIndex);
        if (repeatMode == REPEAT_ONE) {
            return List.copyOf(uniqueIndexes);
        }
        int safeRadius = Math.max(0, radius);
        for (int offset = 1; offset <= safeRadius; offset++) {
            int next = currentIndex + offset;
            // For example, current 4, count 5, radius 2: repeat-all yields [4, 0, 1, 3, 2], while
            // repeat-none yields [4, 3, 2].
            if (next >= entryCount && repeatMode == REPEAT_ALL) {
                next = next % entryCount;
            }
            if (next < entryCount) {
                uniqueIndexes.add(next);
            }
        }
        for (int offset = 1; offset <= safeRadius; offset++) {
            int previous = currentIndex - offset;
            if (previous < 0 && repeatMode == REPEAT_ALL) {
                previous = Math.floorMod(previous, entryCount);
            }
            if (previous >= 0) {
                uniqueIndexes.add(previous);
            }
        }
        indexes.addAll(uniqueIndexes);
        return indexes;
    }

    private static long totalDurationMillis(List<Long> durationsMillis) {
        long total = 0L;
        for (long durationMillis : durationsMillis) {
            // Each duration is clamped to at least 1 ms, the same way positionAt clamps them, so
            // the modulo lines up with the walk.
            total += Math.max(1L, durationMillis);
        }
        return total;
    }

    public record Position(int index, long positionMillis, boolean ended) {
        private static Position endedPosition() {
            return new Position(-1, 0L, true);
        }
    }
}
