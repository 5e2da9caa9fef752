package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.menu.HouseChestMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The painted house's chest, drawn like a vanilla single chest. When a house linker opened it, the
 * linker's tabs sit above it.
 */
public class HouseChestScreen extends AbstractContainerScreen<HouseChestMenu> {
    private static final ResourceLocation CHEST_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");
    /**
     * generic_54.png holds six chest rows above the player inventory; the inventory part starts at
     * v 126 and is 96 pixels high.
     */
    private static final int INVENTORY_V = 126;
    private static final int INVENTORY_HEIGHT = 96;

    private final int containerRows = HouseChestMenu.ROWS;

    public HouseChestScreen(HouseChestMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Same height as a vanilla chest with this many rows: 114 + 18 per row.
        this.imageHeight = 114 + this.containerRows * 18;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        int chestHeight = this.containerRows * 18 + 17;
        guiGraphics.blit(CHEST_TEXTURE, this.leftPos, this.topPos, 0, 0, this.imageWidth, chestHeight);
        guiGraphics.blit(CHEST_TEXTURE, this.leftPos, this.topPos + chestHeight, 0, INVENTORY_V, this.imageWidth,
                INVENTORY_HEIGHT);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        RemoteHouseTabs.render(guiGraphics, mouseX, mouseY, this.leftPos, this.topPos);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The tabs only answer when the chest was opened through a linker.
        if (RemoteHouseTabs.mouseClicked(mouseX, mouseY, button, this.leftPos, this.topPos)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
