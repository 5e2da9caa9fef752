/*
 * Draws the held villager house like a vanilla chest cut to the resident rows. The top part of
 * generic_54.png covers the resident slots, and its inventory part is drawn directly beneath.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.menu.ObleLixMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The held villager house: three rows of resident slots over the player inventory.
 */
public class ObleLixScreen extends AbstractContainerScreen<ObleLixMenu> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");
    /**
     * Integer division, so a count of 27 gives 3 rows, and any remainder below 9 adds no row.
     */
    private static final int RESIDENT_ROWS = ObleLixMenu.RESIDENT_SLOT_COUNT / 9;
    private static final int INVENTORY_V = 126;

    public ObleLixScreen(ObleLixMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 168;
        this.titleLabelY = 6;
        this.inventoryLabelY = 72;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        // Title strip plus 18 pixels per row: 3 × 18 + 17 = 71 pixels.
        int residentsHeight = RESIDENT_ROWS * 18 + 17;
        guiGraphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, residentsHeight);
        // The inventory part starts at v 126 and is stretched to whatever height remains of
        // imageHeight, here 168 − 71 = 97.
        guiGraphics.blit(BACKGROUND, this.leftPos, this.topPos + residentsHeight, 0, INVENTORY_V, this.imageWidth,
                this.imageHeight - residentsHeight);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }
}
