/*
 * Draws and hit-tests a small square button just left of a container screen's left edge, coloured
 * by the side-button state code: green when running, red when stopped, and gray for unavailable or
 * unknown codes. Screens pass their GUI origin, so drawing and click tests use the same box.
 */
package com.oblelix.client.screen;

import com.oblelix.blockentity.OperationalHouseBlockEntity;

import net.minecraft.client.gui.GuiGraphics;

final class HouseSideButton {
    static final int X = -12;
    static final int Y = 8;
    static final int SIZE = 12;

    private static final int BORDER_DARK = 0xFF2B2B2B;
    private static final int BORDER_LIGHT = 0xFF8A8A8A;
    private static final int HOVER = 0x66FFFFFF;
    private static final int GREEN = 0xFF2ED15E;
    private static final int RED = 0xFFE13B3B;
    private static final int GRAY = 0xFF777777;

    private HouseSideButton() {
    }

    static void render(GuiGraphics guiGraphics, int left, int top, int state, int mouseX, int mouseY) {
        int x = left + X;
        int y = top + Y;
        // The three fills build a bevel: dark shows on the top and left edges, light on the bottom
        // and right edges, and the state colour fills the inner 10x10 square.
        guiGraphics.fill(x, y, x + SIZE, y + SIZE, BORDER_DARK);
        guiGraphics.fill(x + 1, y + 1, x + SIZE, y + SIZE, BORDER_LIGHT);
        guiGraphics.fill(x + 1, y + 1, x + SIZE - 1, y + SIZE - 1, color(state));

        if (isMouseOver(mouseX, mouseY, left, top)) {
            guiGraphics.fill(x, y, x + SIZE, y + SIZE, HOVER);
        }
    }

    static boolean isMouseOver(double mouseX, double mouseY, int left, int top) {
        int x = left + X;
        int y = top + Y;
        // Bounds are half-open, so with left 100 the button spans x from 88 up to but not
        // including 100.
        return mouseX >= x && mouseX < x + SIZE && mouseY >= y && mouseY < y + SIZE;
    }

    private static int color(int state) {
        return switch (state) {
            case OperationalHouseBlockEntity.SIDE_BUTTON_STATE_RUNNING -> GREEN;
            case OperationalHouseBlockEntity.SIDE_BUTTON_STATE_STOPPED -> RED;
            default -> GRAY;
        };
    }
}
