/*
 * Common config read by server and client, covering whether music files may be exchanged, the MP3
 * length limit and how many DJ tracks clients cache around the current one.
 */
package com.oblelix.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CommonConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLE_CUSTOM_MUSIC_FILES = BUILDER
            .comment(
                    "Enable custom MP3 recording, cache transfer, and DJ House playback.",
                    "Set this to false if you do not want servers and clients to exchange music files.")
            .define("enableCustomMusicFiles", true);

    /**
     * Allowed range is 1 to 1800 seconds, so 1800 (30 minutes) is both default and maximum.
     */
    public static final ModConfigSpec.IntValue MAX_MP3_DURATION_SECONDS = BUILDER
            .comment(
                    "Maximum allowed MP3 length in seconds.",
                    "Files must be shorter than this value. The default and hard upper bound is 30 minutes.")
            .defineInRange("maxMp3DurationSeconds", 1800, 1, 1800);

    /**
     * Radius r keeps 2r + 1 tracks: the default 2 keeps 5, 0 keeps only the current track, 10
     * keeps 21.
     */
    public static final ModConfigSpec.IntValue DJ_CACHE_RADIUS = BUILDER
            .comment(
                    "Number of previous and next DJ tracks to keep cached on clients.",
                    "The current track is always kept. The default 2 keeps previous 2, current, and next 2 tracks.")
            .defineInRange("djCacheRadius", 2, 0, 10);

    /**
     * Built last so all three values belong to the spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private CommonConfig() {
    }
}
