/*
 * Lists four linkage modes, maps any integer index onto one by wrapping, and builds each mode's
 * message translation key from its lowercase name.
 */
package com.oblelix.enchantment;

import net.minecraft.util.Mth;

public enum LinkageMode {
    STRAIGHT("straight"),
    STAIRS("stairs"),
    VEIN("vein"),
    THREE_BY_THREE("three_by_three");

    private static final LinkageMode[] VALUES = values();

    private final String name;

    LinkageMode(String name) { this.name = name; }

    public String translationKey() {
        return "message.oblelix.linkage.mode." + this.name;
    }

    /**
     * Wraps both ways: index 4 gives STRAIGHT and index -1 gives THREE_BY_THREE.
     */
    public static LinkageMode byIndex(int index) {
        return VALUES[Mth.positiveModulo(index, VALUES.length)];
    }
}
