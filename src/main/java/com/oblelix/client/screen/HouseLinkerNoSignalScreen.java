/*
 * Shows a slotless panel that explains why a remote house cannot be reached. The message key comes
 * from the menu and is wrapped and centred line by line. The linker's tabs are drawn over the
 * panel and get the first chance at every click.
 */
package com.oblelix.client.screen;

import com.oblelix.menu.HouseLinkerNoSignalMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/**
 * Shown in place of a remote house the linker cannot reach. It has no slots: a panel says why, and
 * the linker's tabs above it lead to the linker inventory or to another memory.
 */
public class HouseLinkerNoSignalScreen extends AbstractContainerScreen<HouseLinkerNoSignalMenu> {
    /**
     * Fill colours carry a full alpha byte; the text colour is plain RGB.
     */
    private static final int PANEL_COLOR = 0xFFC6C6C6;
    private static final int BORDER_COLOR = 0xFF373737;
    private static final int MESSAGE_COLOR = 0x404040;
    private static final int MESSAGE_TOP = 24;

    public HouseLinkerNoSignalScreen(HouseLinkerNoSignalMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        // Only 80 pixels tall, because there is no player inventory to fit.
        this.imageHeight = 80;
        this.titleLabelY = 6;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int right = this.leftPos + this.imageWidth;
        int bottom = this.topPos + this.imageHeight;
        // The whole area is filled dark first, then the panel is filled one pixel inside it,
        // leaving a 1-pixel border.
        guiGraphics.fill(this.leftPos, this.topPos, right, bottom, BORDER_COLOR);
        guiGraphics.fill(this.leftPos + 1, this.topPos + 1, right - 1, bottom - 1, PANEL_COLOR);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Overriding without super.renderLabels draws the title alone and leaves out the inventory
        // label.
        guiGraphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, MESSAGE_COLOR, false);
        // The key comes from the server (e.g. message.oblelix.house_linker.unloaded) and is
        // wrapped to the panel, each line centred.
        List<FormattedCharSequence> lines = this.font.split(Component.translatable(this.menu.getMessageKey()),
                this.imageWidth - 16);
        int y = MESSAGE_TOP;
        for (FormattedCharSequence line : lines) {
            // Coordinates are relative to the panel's top-left. (imageWidth − width) / 2 centres
            // each line, and each next line moves down lineHeight + 1.
            guiGraphics.drawString(this.font, line, (this.imageWidth - this.font.width(line)) / 2, y, MESSAGE_COLOR, false);
            y += this.font.lineHeight + 1;
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the tabs sit on top of the panel.
        RemoteHouseTabs.render(guiGraphics, mouseX, mouseY, this.leftPos, this.topPos);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (RemoteHouseTabs.mouseClicked(mouseX, mouseY, button, this.leftPos, this.topPos)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
