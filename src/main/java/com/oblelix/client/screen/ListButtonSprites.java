/*
 * Drawing helpers for the button sheet, shared by the screens in this package. Each helper copies
 * one 18×18 cell at (u, v) to (x, y) without scaling. An icon button layers the base frame at u 36
 * under its icon, while the hover frame at u 54 is drawn above other content.
 */
package com.oblelix.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * list_button.png is a 256×128 sheet of 18×18 button sprites.
 */
final class ListButtonSprites {
    static final int TEXTURE_WIDTH = 256;
    static final int TEXTURE_HEIGHT = 128;
    private static final int BUTTON_SIZE = 18;

    private static final int BUTTON_BASE_U = 36;
    private static final int BUTTON_BASE_V = 0;

    private static final int BUTTON_HOVER_U = 54;
    private static final int BUTTON_HOVER_V = 0;

    private ListButtonSprites() {
    }

    /**
     * Source and destination are both 18×18, so one texel maps to one pixel; u and v are divided
     * by the declared sheet size, so a sheet of other dimensions would sample the wrong cells.
     */
    static void blit(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int u, int v) {
        guiGraphics.blit(texture, x, y, BUTTON_SIZE, BUTTON_SIZE,
                u, v, BUTTON_SIZE, BUTTON_SIZE, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    static void blitVerticalFlip(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int u, int v) {
        // Draws the cell upside down one row at a time, taking 18 blits: screen row 0 reads sheet
        // row v + 17, and row 17 reads v.
        for (int row = 0; row < BUTTON_SIZE; row++) {
            guiGraphics.blit(texture, x, y + row, BUTTON_SIZE, 1,
                    u, v + BUTTON_SIZE - 1 - row, BUTTON_SIZE, 1, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        }
    }

    /** Draws the base frame, then the icon on top at the same position. */
    static void blitIconButton(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int iconU, int iconV) {
        blit(guiGraphics, texture, x, y, BUTTON_BASE_U, BUTTON_BASE_V);
        blit(guiGraphics, texture, x, y, iconU, iconV);
    }

    /** Draws the hover frame raised above other GUI content. */
    static void blitHoverFrame(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y) {
        // The pose is pushed and popped so the z offset affects only this one draw.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0F, 0.0F, 300.0F);
        blit(guiGraphics, texture, x, y, BUTTON_HOVER_U, BUTTON_HOVER_V);
        guiGraphics.pose().popPose();
    }
}
