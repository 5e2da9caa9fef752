/*
 * Reads and writes the per-slot costume string kept by objects that implement the two accessors.
 * The format is the slot ids joined by ';', optionally followed by '|' and the serialized
 * customization.
 */
package com.oblelix.costume;

import java.util.Arrays;
import java.util.List;

public interface CostumeParts {
    String obleLix$getCostumeParts();

    void obleLix$setCostumeParts(String value);

    static String serialize(List<String> parts) {
        return String.join(";", parts);
    }

    /**
     * The '|' section is added only when the customization serializes to something non-empty.
     */
    static String serialize(List<String> parts, CostumeCustomization customization) {
        String baseParts = serialize(parts);
        String customData = customization == null ? "" : customization.serialize();
        return customData.isEmpty() ? baseParts : baseParts + "|" + customData;
    }

    /**
     * A null or empty string yields the full outfit of the fallback costume. The -1 limit keeps
     * trailing empty fields, so "hat;;" stays three entries and later slots keep their positions.
     */
    static List<String> parse(String value, String fallbackCostume) {
        if (value == null || value.isEmpty()) return CostumePart.setOutfit(fallbackCostume);
        int split = value.indexOf('|');
        String partData = split < 0 ? value : value.substring(0, split);
        return CostumePart.normalize(Arrays.asList(partData.split(";", -1)), fallbackCostume);
    }

    /**
     * Everything after the first '|' is customization; without one, or for null, the result is
     * EMPTY.
     */
    static CostumeCustomization customization(String value) {
        if (value == null) return CostumeCustomization.EMPTY;
        int split = value.indexOf('|');
        return split < 0 ? CostumeCustomization.EMPTY
                : CostumeCustomization.parse(value.substring(split + 1));
    }
}
