/*
 * Draws the mining house screen: a fixed background, the player inventory label, and a countdown
 * of the time left in the current generation cycle. The countdown is worked out each frame from
 * the menu's generation time and progress, both counted in ticks. Clicks go to the remote house
 * tabs first, then to default container handling.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.menu.MiningHouseMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class MiningHouseScreen extends AbstractContainerScreen<MiningHouseMenu> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/mining_house_gui.png");

    public MiningHouseScreen(MiningHouseMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.titleLabelY = 6;
        this.inventoryLabelY = 72;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        int leftPos = (this.width - this.imageWidth) / 2;
        int topPos = (this.height - this.imageHeight) / 2;
        // Texture size is passed as the panel size, so the whole texture file is mapped onto the
        // 176×166 panel.
        guiGraphics.blit(BACKGROUND, leftPos, topPos, 0.0F, 0.0F, this.imageWidth, this.imageHeight, this.imageWidth,
                this.imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0x404040,
                false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The countdown and the tabs are drawn after the base screen, and the slot tooltip last,
        // so it sits on top.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderGenerationTime(guiGraphics);
        RemoteHouseTabs.render(guiGraphics, mouseX, mouseY, this.leftPos, this.topPos);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (RemoteHouseTabs.mouseClicked(mouseX, mouseY, button, this.leftPos, this.topPos)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void renderGenerationTime(GuiGraphics guiGraphics) {
        int generationTime = this.menu.getGenerationTime();
        // A zero or negative generation time shows no countdown at all.
        if (generationTime <= 0) {
            return;
        }

        // Clamped at 0, so progress past the generation time shows "0s" rather than a negative
        // value.
        int remainingTicks = Math.max(0, generationTime - this.menu.getProgress());
        String text;
        // At 20 ticks per second, 40 ticks shows "2s" and 30 ticks shows "1.5s"; Locale.ROOT keeps
        // the decimal point the same under every system locale.
        if (remainingTicks % 20 == 0) {
            text = (remainingTicks / 20) + "s";
        } else {
            text = String.format(Locale.ROOT, "%.1fs", remainingTicks / 20.0F);
        }

        int leftPos = (this.width - this.imageWidth) / 2;
        int topPos = (this.height - this.imageHeight) / 2;
        // Drawn at (79, 35) relative to the centered panel, in the same dark gray as the inventory
        // label.
        guiGraphics.drawString(this.font, text, leftPos + 79, topPos + 35, 0x404040, false);
    }
}
