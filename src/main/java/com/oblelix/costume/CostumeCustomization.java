/*
 * Immutable sorted map of costume setting keys to ints, with a semicolon-separated key=value
 * string form. The compact constructor filters whatever map it gets, so every instance, including
 * those from with and parse, holds at most 96 entries whose keys pass validKey and whose values
 * are non-null.
 */
package com.oblelix.costume;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public record CostumeCustomization(Map<String, Integer> values) {
    public static final CostumeCustomization EMPTY = new CostumeCustomization(Map.of());
    private static final int MAX_ENTRIES = 96;

    public CostumeCustomization {
        // TreeMap keeps keys sorted, so equal contents always serialize to the same string.
        TreeMap<String, Integer> safe = new TreeMap<>();
        if (values != null) {
            values.forEach((key, value) -> {
                // Once 96 entries are kept, the rest are dropped in the input's iteration order;
                // bad keys and null values are skipped and do not count.
                if (safe.size() < MAX_ENTRIES && validKey(key) && value != null) {
                    safe.put(key, value);
                }
            });
        }
        values = Collections.unmodifiableMap(safe);
    }

    public int get(String key, int fallback) {
        return values.getOrDefault(key, fallback);
    }

    /**
     * An invalid key returns this unchanged. With 96 entries already present, the copy is
     * refiltered in sorted order, so a new key survives only if it sorts before the last existing
     * key, which is then dropped.
     */
    public CostumeCustomization with(String key, int value) {
        if (!validKey(key)) return this;
        TreeMap<String, Integer> changed = new TreeMap<>(values);
        changed.put(key, value);
        return new CostumeCustomization(changed);
    }

    public String serialize() {
        if (values.isEmpty()) return "";
        StringBuilder result = new StringBuilder();
        values.forEach((key, value) -> {
            // Example: {a=1, b=2} gives "a=1;b=2"; an empty map gives "" from the early return.
            if (!result.isEmpty()) result.append(';');
            result.append(key).append('=').append(value);
        });
        return result.toString();
    }

    public static CostumeCustomization parse(String serialized) {
        if (serialized == null || serialized.isBlank()) return EMPTY;
        TreeMap<String, Integer> parsed = new TreeMap<>();
        for (String entry : serialized.split(";")) {
            int separator = entry.indexOf('=');
            // separator > 0 skips entries with no '=' or an empty key; a repeated key keeps its
            // last value, and entries after the 96th are ignored.
            if (separator > 0 && parsed.size() < MAX_ENTRIES) {
                String key = entry.substring(0, separator);
                if (validKey(key)) {
                    try {
                        parsed.put(key, Integer.parseInt(entry.substring(separator + 1)));
                    } catch (NumberFormatException ignored) {
                        // Ignore one corrupt value without discarding the rest of the costume.
                    }
                }
            }
        }
        return parsed.isEmpty() ? EMPTY : new CostumeCustomization(parsed);
    }

    private static boolean validKey(String key) {
        // Keys are 1 to 48 characters of lowercase letters, digits, underscore, dot or hyphen.
        return key != null && key.length() <= 48 && key.matches("[a-z0-9_.-]+");
    }
}
