// Stand-in for Minecraft's Window: only the members the mod calls, written from its callers. No native window; keeps sizes, no key is ever held.
package com.mojang.blaze3d.platform;

public class Window {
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
        return false;
    }
}
