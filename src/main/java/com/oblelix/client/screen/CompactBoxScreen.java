package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.item.CompactBoxItem;
import com.oblelix.menu.CompactBoxMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The held compact box: the left slot registers or inserts items, the right slot takes them out
 * again, and between them the stored item's name and exact count are shown.
 */
public class CompactBoxScreen extends AbstractContainerScreen<CompactBoxMenu> {
    private static final ResourceLocation GUI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/compact_box_gui.png");
    /**
     * The text column between the insert slot (x 26) and the extract slot (x 134).
     */
    private static final int INFO_CENTER_X = 88;
    private static final int INFO_WIDTH = 84;
    private static final int NAME_Y = 30;
    private static final int COUNT_Y = 41;

    public CompactBoxScreen(CompactBoxMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.titleLabelY = 6;
        this.inventoryLabelY = 72;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        guiGraphics.blit(GUI_TEXTURE, this.leftPos, this.topPos, 0.0F, 0.0F, this.imageWidth, this.imageHeight,
                this.imageWidth, this.imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        super.renderLabels(guiGraphics, mouseX, mouseY);
        ItemStack box = this.menu.getBoxStack();
        if (!CompactBoxItem.isRegistered(box)) {
            return;
        }
        String shownName = this.font.plainSubstrByWidth(CompactBoxItem.getStoredItem(box).getHoverName().getString(), INFO_WIDTH);
        // The full long count, not the slot label that stops at "64+".
        String count = Long.toString(CompactBoxItem.getStoredCount(box));
        guiGraphics.drawString(this.font, shownName, INFO_CENTER_X - this.font.width(shownName) / 2, NAME_Y, 0x404040, false);
        guiGraphics.drawString(this.font, count, INFO_CENTER_X - this.font.width(count) / 2, COUNT_Y, 0x404040, false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }
}
