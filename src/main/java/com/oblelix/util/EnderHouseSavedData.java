/*
 * Persists redstone strengths in the overworld's saved data, grouped by link key and face index,
 * with one value for each named source. getFaceRedstone reports the strongest source on a face.
 * setFaceRedstone records or removes a source's strength, prunes maps that become empty and marks
 * the data dirty only when something changed. save flattens the nested maps into a list of
 * entries, and load rebuilds them, dropping entries that are out of range.
 */
package com.oblelix.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public class EnderHouseSavedData extends SavedData {
    private static final String NAME = "oblelix_ender_houses";
    /**
     * The maps are nested as key, then face, then source, then strength. Only strengths from 1 to
     * 15 are stored; a strength of 0 means the entry is absent.
     */
    private final Map<String, Map<Integer, Map<String, Integer>>> faceRedstoneSources = new HashMap<>();

    public static EnderHouseSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        EnderHouseSavedData::new,
                        EnderHouseSavedData::load,
                        DataFixTypes.LEVEL
                ),
                NAME
        );
    }

    /**
     * Each part is trimmed and cut to ten characters, and null becomes empty. For example, "
     * abcdefghijkl " and "x" give "abcdefghij|x". Names that share their first ten characters
     * therefore produce the same key.
     */
    public static String key(String first, String second) {
        return sanitize(first) + "|" + sanitize(second);
    }

    public int getFaceRedstone(String key, int inputFace) {
        Map<Integer, Map<String, Integer>> byFace = faceRedstoneSources.get(key);
        if (byFace == null) {
            return 0;
        }
        Map<String, Integer> sources = byFace.get(inputFace);
        if (sources == null) {
            return 0;
        }
        // The strongest source wins. For example, sources of 7 and 12 give 12, and a face with no
        // sources gives 0.
        int strongest = 0;
        for (int strength : sources.values()) {
            strongest = Math.max(strongest, strength);
        }
        return strongest;
    }

    public void setFaceRedstone(String key, int inputFace, String source, int strength) {
        // The strength is clamped to 0–15. For example, 20 becomes 15 and -3 becomes 0.
        int normalized = Math.max(0, Math.min(15, strength));
        Map<Integer, Map<String, Integer>> byFace = faceRedstoneSources.get(key);
        Map<String, Integer> sources = byFace == null ? null : byFace.get(inputFace);
        Integer previous = sources == null ? null : sources.get(source);
        // A strength of 0 removes the source. If the source was never recorded, nothing changes
        // and the data is not marked dirty.
        if (normalized <= 0) {
            if (previous == null) {
                return;
            }
            // A non-null previous value means byFace and sources are non-null here.
            sources.remove(source);
            if (sources.isEmpty()) {
                byFace.remove(inputFace);
            }
            if (byFace.isEmpty()) {
                faceRedstoneSources.remove(key);
            }
            setDirty();
            return;
        }
        // Re-setting the same strength leaves the data clean, which avoids needless saves.
        if (previous != null && previous == normalized) {
            return;
        }
        faceRedstoneSources
                .computeIfAbsent(key, ignored -> new HashMap<>())
                .computeIfAbsent(inputFace, ignored -> new HashMap<>())
                .put(source, normalized);
        setDirty();
    }

    public void clearFaceRedstoneSource(String key, int inputFace, String source) {
        setFaceRedstone(key, inputFace, source, 0);
    }

    private static EnderHouseSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        EnderHouseSavedData data = new EnderHouseSavedData();
        ListTag faceRedstone = tag.getList("FaceRedstone", Tag.TAG_COMPOUND);
        for (int i = 0; i < faceRedstone.size(); i++) {
            CompoundTag entry = faceRedstone.getCompound(i);
            int face = entry.getInt("Face");
            int strength = Math.max(0, Math.min(15, entry.getInt("Strength")));
            // Entries are dropped if their face lies outside 0–5 or their strength is 0 after
            // clamping, which keeps the same rule that setFaceRedstone enforces.
            if (face >= 0 && face < 6 && strength > 0) {
                data.faceRedstoneSources
                        .computeIfAbsent(entry.getString("Key"), ignored -> new HashMap<>())
                        .computeIfAbsent(face, ignored -> new HashMap<>())
                        .put(entry.getString("Source"), strength);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag faceRedstone = new ListTag();
        for (Map.Entry<String, Map<Integer, Map<String, Integer>>> linkEntry : faceRedstoneSources.entrySet()) {
            for (Map.Entry<Integer, Map<String, Integer>> faceEntry : linkEntry.getValue().entrySet()) {
                for (Map.Entry<String, Integer> sourceEntry : faceEntry.getValue().entrySet()) {
                    // setFaceRedstone never stores non-positive strengths. This check also keeps
                    // them out of the saved list.
                    if (sourceEntry.getValue() <= 0) {
                        continue;
                    }
                    CompoundTag redstoneTag = new CompoundTag();
                    redstoneTag.putString("Key", linkEntry.getKey());
                    redstoneTag.putInt("Face", faceEntry.getKey());
                    redstoneTag.putString("Source", sourceEntry.getKey());
                    redstoneTag.putInt("Strength", sourceEntry.getValue());
                    faceRedstone.add(redstoneTag);
                }
            }
        }
        tag.put("FaceRedstone", faceRedstone);
        return tag;
    }

    private static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        return trimmed.length() > 10 ? trimmed.substring(0, 10) : trimmed;
    }
}
