// Stand-in for Minecraft's Window: only the members the mod calls, written from its callers. No native window; keeps sizes and held keys.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private final Set<Integer> heldKeys = new HashSet<>();
    private final int guiScaledWidth = 427;
    private final int guiScaledHeight = 240;

    /** A placeholder handle: GLFW is never initialised here, so GLFW calls on it return without touching a window. */
    public long getWindow() {
        return 1L;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public boolean isKeyDown(int key) {
        return heldKeys.contains(key);
    }
}
