package com.oblelix.costume;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

public final class CostumeIds {
    private CostumeIds() {}

    /**
     * Null, blank or over-128-character ids fall back to the PLAINS id, and the length is checked
     * before trimming. Bare ids are validated under oblelix and returned still bare.
     * Namespaced ids are returned in parsed form.
     */
    public static String normalize(String value) {
        if (value == null || value.isBlank() || value.length() > 128) {
            return CostumeVariant.PLAINS.id();
        }
        String trimmed = value.trim();
        if (Arrays.stream(CostumeVariant.values())
                .anyMatch(variant -> variant.id().equals(trimmed))) return trimmed;
        ResourceLocation parsed = ResourceLocation.tryParse(
                trimmed.indexOf(':') >= 0 ? trimmed : "oblelix:" + trimmed);
        if (parsed == null) return CostumeVariant.PLAINS.id();
        return trimmed.indexOf(':') >= 0 ? parsed.toString() : parsed.getPath();
    }

    public static ResourceLocation location(String value) {
        String normalized = normalize(value);
        return ResourceLocation.parse(normalized.indexOf(':') >= 0
                ? normalized : "oblelix:" + normalized);
    }

    /**
     * Unlike normalize, this does not trim, so padding that normalize would accept can fail here.
     */
    public static boolean isValid(String value) {
        if (value == null || value.isBlank() || value.length() > 128) return false;
        if (CostumeIds.isBuiltIn(value)) return true;
        String candidate = value.indexOf(':') >= 0 ? value : "oblelix:" + value;
        return ResourceLocation.tryParse(candidate) != null;
    }

    public static boolean isBuiltIn(String value) {
        return Arrays.stream(CostumeVariant.values())
                .anyMatch(variant -> variant.id().equals(value));
    }
}
