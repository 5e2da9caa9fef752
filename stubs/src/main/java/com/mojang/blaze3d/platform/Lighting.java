// Stand-in for Minecraft's Lighting: only the members the mod calls, written from its callers. Draws nothing.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {
    }

    public static void setupForFlatItems() {
    }

    public static void setupFor3DItems() {
    }
}
