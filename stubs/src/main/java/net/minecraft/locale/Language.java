// Stand-in for Minecraft's Language: the translation table, empty.
package net.minecraft.locale;

import java.util.Map;

public class Language {
    /**
     * Starts empty, so every lookup falls back, whereas Minecraft loads English defaults.
     */
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> translations;

    public Language(Map<String, String> translations) {
        this.translations = Map.copyOf(translations);
    }

    public static Language getInstance() {
        return instance;
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }
}
