/*
 * Holds the costume presets known on the client in a static immutable list. set replaces it with a
 * copy, and presets returns a new mutable copy on every call.
 */
package com.oblelix.client;

import com.oblelix.costume.VillagerCostumePreset;

import java.util.ArrayList;
import java.util.List;

/** Client-side copy of the known costume presets. */
public final class VillagerCostumePresetClientCache {
    private static List<VillagerCostumePreset> presets = List.of();

    private VillagerCostumePresetClientCache() {
    }

    public static void set(List<VillagerCostumePreset> values) {
        presets = List.copyOf(values);
    }

    public static List<VillagerCostumePreset> presets() {
        return new ArrayList<>(presets);
    }
}
