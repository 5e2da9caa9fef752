package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.menu.ObleLixMenu;
import com.oblelix.util.ObleLixData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The held villager house: three rows of resident slots over the player inventory. Rows the house
 * level has not unlocked yet are greyed out, and the header shows residents against capacity.
 */
public class ObleLixScreen extends AbstractContainerScreen<ObleLixMenu> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");
    private static final int RESIDENT_ROWS = ObleLixMenu.RESIDENT_SLOT_COUNT / 9;
    private static final int INVENTORY_V = 126;
    private static final int INVENTORY_HEIGHT = 96;
    private static final int LOCKED_SLOT_COLOR = 0xA0303030;

    public ObleLixScreen(ObleLixMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.titleLabelY = 6;
        this.inventoryLabelY = 72;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        int residentsHeight = RESIDENT_ROWS * 18 + 17;
        guiGraphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, residentsHeight);
        guiGraphics.blit(BACKGROUND, this.leftPos, this.topPos + residentsHeight, 0, INVENTORY_V, this.imageWidth,
                this.imageHeight - residentsHeight);
        // Slots at or past the capacity are inactive in the menu; they are shaded so the locked
        // rows read as "upgrade the house to use".
        for (int i = this.menu.getCapacity(); i < ObleLixMenu.RESIDENT_SLOT_COUNT; i++) {
            int x = this.leftPos + 8 + i % 9 * 18;
            int y = this.topPos + 18 + i / 9 * 18;
            guiGraphics.fill(x - 1, y - 1, x + 17, y + 17, LOCKED_SLOT_COLOR);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        super.renderLabels(guiGraphics, mouseX, mouseY);
        ItemStack house = this.menu.getHouseStack();
        if (house.isEmpty()) {
            return;
        }
        // Right-aligned "residents/capacity" on the title row, e.g. "4/18".
        String count = ObleLixData.getCount(house) + "/" + this.menu.getCapacity();
        Component level = Component.translatable("gui.oblelix.villager_house.level", ObleLixData.getLevel(house));
        int right = this.imageWidth - 8;
        guiGraphics.drawString(this.font, count, right - this.font.width(count), this.titleLabelY, 0x404040, false);
        guiGraphics.drawString(this.font, level, right - this.font.width(level), this.inventoryLabelY, 0x404040, false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }
}
