// Stand-in for Minecraft's ScreenRectangle: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}
