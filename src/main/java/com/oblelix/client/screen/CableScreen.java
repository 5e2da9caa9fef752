/*
 * Draws the cable's settings window with plain filled rectangles instead of a texture, and turns
 * clicks on two buttons into menu button ids. Menu data slot 3 picks the mode: 0 shows the item
 * slot and its label, and 1 labels the amount in mB instead of items. Data slot 1 holds the amount
 * shown between the buttons, and the player inventory grid is drawn below it.
 */
package com.oblelix.client.screen;

import com.oblelix.menu.CableMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CableScreen extends AbstractContainerScreen<CableMenu> {
    public CableScreen(CableMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.inventoryLabelY = 72;
    }

    @Override protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = leftPos, y = topPos;
        // Every coordinate is relative to leftPos/topPos, so the layout follows the window as it
        // is centred on screen.
        g.fill(x, y, x + 176, y + 166, 0xFFC6C6C6);
        g.fill(x + 4, y + 4, x + 172, y + 70, 0xFF8B8B8B);
        g.fill(x + 6, y + 6, x + 170, y + 68, 0xFFDEDEDE);
        // The slot frame at (79,34) is drawn only in mode 0.
        if (menu.getData(3) == 0) slot(g, x + 79, y + 34);
        button(g, 35, 55, 18, 14, "-");
        button(g, 123, 55, 18, 14, "+");
        g.drawCenteredString(font, amountText(), x + 88, y + 58, 0x303030);
        // Three inventory rows start at y 83 at an 18 pixel pitch, and the hotbar row sits apart
        // at y 141.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) slot(g, x + 7 + c * 18, y + 83 + r * 18);
        for (int c = 0; c < 9; c++) slot(g, x + 7 + c * 18, y + 141);
        if (menu.getData(3) == 0)
            g.drawCenteredString(font, Component.translatable("gui.oblelix.cable.output_memory"), x + 88, y + 25, 0x404040);
    }

    private void slot(GuiGraphics g, int x, int y) {
        g.fill(x, y, x + 18, y + 18, 0xFF555555);
        g.fill(x + 1, y + 1, x + 17, y + 17, 0xFFEEEEEE);
    }

    /**
     * Takes coordinates relative to the window, unlike slot, which takes absolute ones.
     */
    private void button(GuiGraphics g, int rx, int ry, int w, int h, String s) {
        int x = leftPos + rx, y = topPos + ry;
        g.fill(x, y, x + w, y + h, 0xFF555555);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF999999);
        g.drawCenteredString(font, s, x + w / 2, y + 3, 0xFFFFFF);
    }

    private String amountText() {
        return menu.getData(3) == 1
                ? menu.getData(1) + " mB" : menu.getData(1) + " items";
    }

    /**
     * Only the left button (0) is checked: "-" sends id 0 and "+" sends id 1, and any other click
     * falls through to normal slot handling.
     */
    @Override public boolean mouseClicked(double mx, double my, int b) {
        if (b == 0) {
            if (inside(mx, my, 35, 55, 18, 14)) { click(0); return true; }
            if (inside(mx, my, 123, 55, 18, 14)) { click(1); return true; }
        }
        return super.mouseClicked(mx, my, b);
    }

    /**
     * Ranges are half-open, so the pixel right after a button's width or height is outside it.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= leftPos + x && mx < leftPos + x + w && my >= topPos + y && my < topPos + y + h;
    }

    /**
     * The id goes to the server's menu through the game mode; without a game mode the click is
     * silently dropped.
     */
    private void click(int id) { if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id); }

    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        renderTooltip(g, mx, my);
    }
}
