/*
 * Draws the container screen for a fluid-producing house. It shows a background chosen by the
 * menu's house type and a horizontal gauge filled with a tiled water or lava texture in proportion
 * to amount over capacity. It also shows a pipe-mode button whose sprite and tooltip follow the
 * menu's pipe mode, plus text for the generation rate and the stored amount. Every value shown is
 * read from the menu each frame, so the screen keeps no state beyond layout constants. Clicks go
 * to the remote house tabs first, then the mode button, then default container handling.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.blockentity.FluidHouseBlockEntity;
import com.oblelix.blockentity.WorkHouseType;
import com.oblelix.menu.FluidHouseMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

public class FluidHouseScreen extends AbstractContainerScreen<FluidHouseMenu> {
    private static final ResourceLocation LIST_BUTTON =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    /**
     * Fixed RGB tint used for water in place of the fluid type's own tint; only the low 24 bits
     * are read, so no alpha is taken from it.
     */
    private static final int PLAINS_WATER_COLOR = 0x3f76e4;
    /**
     * Gauge rectangle in panel-relative pixels; a full 88-pixel gauge is drawn as five 16-pixel
     * passes plus one 8-pixel pass.
     */
    private static final int GAUGE_X = 44;
    private static final int GAUGE_Y = 50;
    private static final int GAUGE_WIDTH = 88;
    private static final int GAUGE_HEIGHT = 16;
    private static final int FLUID_TILE_SIZE = 16;
    private static final int MODE_BUTTON_X = 139;
    private static final int MODE_BUTTON_Y = 13;
    private static final int MODE_BUTTON_SIZE = 18;
    /**
     * Mode sprites sit side by side on the sheet from u 72, one 18-pixel cell per mode, so mode 2
     * reads u 72 + 2 * 18 = 108.
     */
    private static final int MODE_BUTTON_U = 72;
    private static final int MODE_BUTTON_V = 0;

    public FluidHouseScreen(FluidHouseMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.titleLabelY = 6;
        this.inventoryLabelY = 72;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();

        // Same centering the base class uses for leftPos and topPos, recomputed here from the
        // current screen size.
        int leftPos = (this.width - this.imageWidth) / 2;
        int topPos = (this.height - this.imageHeight) / 2;
        // Texture size is passed as the panel size, so the whole texture file is stretched
        // one-to-one over the 176×166 panel.
        guiGraphics.blit(this.menu.getHouseType().guiTexture(), leftPos, topPos, 0.0F, 0.0F, this.imageWidth,
                this.imageHeight, this.imageWidth, this.imageHeight);

        renderFluidGauge(guiGraphics, leftPos, topPos);
        renderModeButton(guiGraphics, leftPos, topPos);
    }

    private void renderFluidGauge(GuiGraphics guiGraphics, int leftPos, int topPos) {
        int capacity = this.menu.getFluidCapacity();
        int amount = this.menu.getFluidAmount();
        // Nothing is drawn for an empty tank, and a capacity of zero is rejected before it can be
        // used as a divisor below.
        if (capacity <= 0 || amount <= 0) {
            return;
        }

        // Example: amount 1000, capacity 4000 gives 1000 * 88 / 4000 = 22 pixels; any positive
        // amount shows at least 1 pixel, and an amount above capacity is capped at the full 88.
        int filledWidth = Math.min(GAUGE_WIDTH, Math.max(1, amount * GAUGE_WIDTH / capacity));
        // Only the lava house type gets the lava texture; every other type draws water.
        Fluid fluid = this.menu.getHouseType() == WorkHouseType.LAVA ? Fluids.LAVA : Fluids.WATER;
        IClientFluidTypeExtensions fluidClientType = IClientFluidTypeExtensions.of(fluid);
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(fluidClientType.getStillTexture());
        int color = fluid == Fluids.WATER ? PLAINS_WATER_COLOR : fluidClientType.getTintColor();
        // Splits the packed RGB into 0..1 floats, e.g. 0x3f76e4 gives red 63/255, green 118/255,
        // blue 228/255.
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;

        RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
        // The color multiplies every following draw, so it is reset to white after the loop to
        // keep the mode button and text untinted.
        guiGraphics.setColor(red, green, blue, 1.0F);
        // Steps across the filled width in 16-pixel passes; for a 22-pixel fill the passes are 16
        // and 6 pixels wide.
        for (int x = 0; x < filledWidth; x += FLUID_TILE_SIZE) {
            int drawWidth = Math.min(FLUID_TILE_SIZE, filledWidth - x);
            guiGraphics.blit(leftPos + GAUGE_X + x, topPos + GAUGE_Y, 0, drawWidth, GAUGE_HEIGHT, sprite);
        }
        guiGraphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private void renderModeButton(GuiGraphics guiGraphics, int leftPos, int topPos) {
        int pipeModeRaw = this.menu.getPipeMode();
        // floorMod keeps the sprite index in 0..MODE_COUNT-1 even for negative synced values, so
        // -1 selects the last mode's cell.
        int pipeMode = Math.floorMod(pipeModeRaw, FluidHouseBlockEntity.MODE_COUNT);
        ListButtonSprites.blit(guiGraphics, LIST_BUTTON, leftPos + MODE_BUTTON_X, topPos + MODE_BUTTON_Y,
                MODE_BUTTON_U + pipeMode * MODE_BUTTON_SIZE, MODE_BUTTON_V);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Replaces the default labels, so only the player inventory label is drawn and the title
        // is not.
        guiGraphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0x404040,
                false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The tab strip and the tooltips are drawn after the text, so they appear on top of it.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderGenerationRate(guiGraphics);
        renderFluidAmount(guiGraphics);
        RemoteHouseTabs.render(guiGraphics, mouseX, mouseY, this.leftPos, this.topPos);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
        renderModeTooltip(guiGraphics, mouseX, mouseY);
    }

    private void renderGenerationRate(GuiGraphics guiGraphics) {
        int leftPos = (this.width - this.imageWidth) / 2;
        int topPos = (this.height - this.imageHeight) / 2;
        String text = this.menu.getGenerationPerSecond() + "mB/s";
        guiGraphics.drawString(this.font, text, leftPos + 81, topPos + 37, 0x404040, false);
    }

    private void renderFluidAmount(GuiGraphics guiGraphics) {
        int leftPos = (this.width - this.imageWidth) / 2;
        int topPos = (this.height - this.imageHeight) / 2;
        // Centered on the gauge's middle, 4 pixels below its top, in white over the fluid.
        String text = this.menu.getFluidAmount() + "/" + this.menu.getFluidCapacity() + "mB";
        guiGraphics.drawCenteredString(this.font, text, leftPos + GAUGE_X + GAUGE_WIDTH / 2, topPos + GAUGE_Y + 4,
                0xFFFFFF);
    }

    private void renderModeTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!isMouseOverModeButton(mouseX, mouseY)) {
            return;
        }

        int pipeMode = Math.floorMod(this.menu.getPipeMode(), FluidHouseBlockEntity.MODE_COUNT);
        // Modes 1 and 2 have their own literal text; mode 0 falls to the default case.
        Component tooltip = switch (pipeMode) {
            case 1 -> Component.literal("後ろから放出");
            case 2 -> Component.literal("信号ありで放出");
            default -> Component.literal("放出なし");
        };
        guiGraphics.renderTooltip(this.font, tooltip, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Tab clicks take priority over the mode button and the normal slot handling.
        if (RemoteHouseTabs.mouseClicked(mouseX, mouseY, button, this.leftPos, this.topPos)) {
            return true;
        }
        if (button == 0 && clickModeButton(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean clickModeButton(double mouseX, double mouseY) {
        if (isMouseOverModeButton(mouseX, mouseY)) {
            HouseButtonSounds.playClick(this.minecraft);
            if (this.minecraft != null && this.minecraft.gameMode != null) {
                // Sends button id 0 to the server and does not change the mode locally, so the new
                // sprite appears only once the menu reports a new pipe mode.
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
            }
            return true;
        }
        return false;
    }

    private boolean isMouseOverModeButton(double mouseX, double mouseY) {
        int leftPos = (this.width - this.imageWidth) / 2;
        int topPos = (this.height - this.imageHeight) / 2;
        int x = leftPos + MODE_BUTTON_X;
        int y = topPos + MODE_BUTTON_Y;
        // Half-open bounds, so the hit area is exactly 18×18 pixels starting at the button's
        // top-left corner.
        return mouseX >= x && mouseX < x + MODE_BUTTON_SIZE
                && mouseY >= y && mouseY < y + MODE_BUTTON_SIZE;
    }
}
