/*
 * Stores an immutable villager costume preset whose canonical constructor normalizes every field.
 * A null id becomes "", sizes are clamped, colours are masked to RGB, and parts are forced to one
 * supported entry per slot. The shorter constructors fill in the variant's full outfit and an
 * empty customization.
 */
package com.oblelix.costume;

import java.util.List;

import net.minecraft.util.Mth;

public record VillagerCostumePreset(String id, String variantId,
        int headSize, int bodySize, int armSize, int legSize,
        int skinColor, int noseColor, int eyeColor, int eyebrowColor,
        List<String> parts, CostumeCustomization customization) {
    public static final int MIN_SIZE = 50;
    public static final int MAX_SIZE = 150;
    public static final int DEFAULT_SIZE = 100;

    public VillagerCostumePreset {
        id = id == null ? "" : id;
        variantId = CostumeIds.normalize(variantId);
        headSize = clampSize(headSize);
        bodySize = clampSize(bodySize);
        armSize = clampSize(armSize);
        legSize = clampSize(legSize);
        // Keeps the low 24 bits, so 0xFF336699 becomes 0x336699.
        skinColor &= 0xFFFFFF;
        noseColor &= 0xFFFFFF;
        eyeColor &= 0xFFFFFF;
        eyebrowColor &= 0xFFFFFF;
        // Runs after `variantId` is normalized and always yields twelve entries, so `part()`
        // indexing stays in range.
        parts = CostumePart.normalize(parts, variantId);
        customization = customization == null ? CostumeCustomization.EMPTY : customization;
    }

    public VillagerCostumePreset(String id, String variantId,
            int headSize, int bodySize, int armSize, int legSize,
            int skinColor, int noseColor, int eyeColor, int eyebrowColor) {
        // Without explicit parts, every slot the variant supports gets the variant id.
        this(id, variantId, headSize, bodySize, armSize, legSize,
                skinColor, noseColor, eyeColor, eyebrowColor,
                CostumePart.setOutfit(variantId), CostumeCustomization.EMPTY);
    }

    public VillagerCostumePreset(String id, String variantId,
            int headSize, int bodySize, int armSize, int legSize,
            int skinColor, int noseColor, int eyeColor, int eyebrowColor,
            List<String> parts) {
        this(id, variantId, headSize, bodySize, armSize, legSize,
                skinColor, noseColor, eyeColor, eyebrowColor,
                parts, CostumeCustomization.EMPTY);
    }

    /**
     * Reads the entry at the slot's ordinal position.
     */
    public String part(CostumePart slot) {
        return parts.get(slot.ordinal());
    }

    private static int clampSize(int value) {
        return Mth.clamp(value, MIN_SIZE, MAX_SIZE);
    }
}
