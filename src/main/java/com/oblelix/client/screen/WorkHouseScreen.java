/*
 * Container screen for a work house. It draws the house type's background, the remaining
 * production time or a red marker for unsupported setups, and a two-column grid of candidate
 * buttons, each showing a preview item. Rendering and click handling compute button positions with
 * the same formula, and both skip indices whose preview stack is empty, so only visible buttons
 * react. A mouse click goes first to the remote house tabs, then to the candidate buttons, then to
 * the default container handling. A candidate click sends its index to the server as a container
 * button click.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.blockentity.WorkHouseBlockEntity;
import com.oblelix.menu.WorkHouseMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class WorkHouseScreen extends AbstractContainerScreen<WorkHouseMenu> {

    private static final ResourceLocation LIST_BUTTON =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");

    private static final int CANDIDATE_BUTTON_X = 125;
    private static final int CANDIDATE_BUTTON_Y = 21;
    private static final int CANDIDATE_BUTTON_SIZE = 18;
    private static final int CANDIDATE_BUTTON_COLUMNS = 2;
    /**
     * Button index i goes to column i % 2 and row i / 2. For example, i = 3 gives column 1 (+18
     * px) and row 1 (+18 px).
     */
    private static final int[] CANDIDATE_BUTTON_COLUMN_X = {0, CANDIDATE_BUTTON_SIZE};
    private static final int[] CANDIDATE_BUTTON_ROW_Y = {0, CANDIDATE_BUTTON_SIZE, CANDIDATE_BUTTON_SIZE * 2};

    /**
     * Sprite coordinates passed to ListButtonSprites: the normal button face at u=36, v=0 and the
     * disabled overlay at u=0, v=0.
     */
    private static final int BUTTON_BASE_U = CANDIDATE_BUTTON_SIZE * 2;
    private static final int BUTTON_BASE_V = 0;
    private static final int BUTTON_DISABLED_U = 0;
    private static final int BUTTON_DISABLED_V = 0;

    public WorkHouseScreen(WorkHouseMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // These are set before the base class init computes leftPos/topPos from imageWidth and
        // imageHeight, so the centering uses the work house size.
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.titleLabelY = 6;
        this.inventoryLabelY = 72;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();

        // Same centering as leftPos/topPos, computed again from the current window size.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // The texture size equals the image size, so the house texture is expected to be exactly
        // 176x166 and is drawn once without tiling.
        guiGraphics.blit(this.menu.getHouseType().guiTexture(), x, y, 0.0F, 0.0F, this.imageWidth, this.imageHeight, this.imageWidth, this.imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // renderLabels runs in GUI-relative coordinates, so (130, 10) is measured from the panel's
        // top-left corner.
        guiGraphics.drawString(this.font, Component.translatable("gui.oblelix.list"), 130, 10, 0x404040, false);
        guiGraphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0x404040, false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background, slots and labels. The extras are drawn afterwards
        // so they sit on top, and the tooltip comes last so nothing covers it.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderProductionTime(guiGraphics);
        renderCandidateButtons(guiGraphics, mouseX, mouseY);
        RemoteHouseTabs.render(guiGraphics, mouseX, mouseY, this.leftPos, this.topPos);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    private void renderProductionTime(GuiGraphics guiGraphics) {
        int guiLeft = (this.width - this.imageWidth) / 2;
        int guiTop = (this.height - this.imageHeight) / 2;

        // The red marker replaces the timer entirely; the production time is not read in this
        // case.
        if (this.menu.isUnsupported()) {
            guiGraphics.drawString(this.font, "非対応", guiLeft + 63, guiTop + 35, 0xe02020, false);
            return;
        }

        int productionTime = this.menu.getProductionTime();
        // A production time of zero or less means there is nothing to count down, so no text is
        // drawn.
        if (productionTime <= 0) {
            return;
        }

        // Clamped so that progress past the production time shows 0 instead of a negative value.
        // Whole seconds print without decimals: 40 ticks shows "2s" and 30 ticks shows "1.5s".
        int remainingTicks = Math.max(0, productionTime - this.menu.getProgress());
        String text;
        if (remainingTicks % 20 == 0) {
            text = remainingTicks / 20 + "s";
        } else {
            text = String.format(Locale.ROOT, "%.1fs", remainingTicks / 20.0F);
        }
        guiGraphics.drawString(this.font, text, guiLeft + 63, guiTop + 35, 0x404040, false);
    }

    private void renderCandidateButtons(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int guiLeft = (this.width - this.imageWidth) / 2;
        int guiTop = (this.height - this.imageHeight) / 2;

        for (int i = 0; i < WorkHouseBlockEntity.CANDIDATE_BUTTON_COUNT; i++) {
            ItemStack preview = this.menu.getCandidatePreviewStack(i);
            if (preview.isEmpty()) {
                continue;
            }

            int buttonX = guiLeft + CANDIDATE_BUTTON_X + CANDIDATE_BUTTON_COLUMN_X[i % CANDIDATE_BUTTON_COLUMNS];
            int buttonY = guiTop + CANDIDATE_BUTTON_Y + CANDIDATE_BUTTON_ROW_Y[i / CANDIDATE_BUTTON_COLUMNS];

            // The item is offset by 1 px so the 16-px icon sits centred inside the 18-px button.
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON, buttonX, buttonY, BUTTON_BASE_U, BUTTON_BASE_V);
            guiGraphics.renderItem(preview, buttonX + 1, buttonY + 1);

            if (!this.menu.isCandidateEnabled(i)) {
                // The overlay is drawn after the item so that it greys out the icon as well as the
                // button face.
                renderDisabledOverlay(guiGraphics, buttonX, buttonY);
            }

            if (isMouseOverButton(mouseX, mouseY, buttonX, buttonY)) {
                renderHoverOverlay(guiGraphics, buttonX, buttonY);
            }
        }
    }

    private void renderHoverOverlay(GuiGraphics guiGraphics, int x, int y) {
        ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, x, y);
    }

    private void renderDisabledOverlay(GuiGraphics guiGraphics, int x, int y) {
        // Depth testing is disabled and the overlay is raised 300 units in z so it draws over the
        // item icon, which is rendered at a raised depth. Depth testing is turned back on
        // afterwards for the rest of the screen.
        RenderSystem.disableDepthTest();
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0F, 0.0F, 300.0F);
        ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, BUTTON_DISABLED_U, BUTTON_DISABLED_V);
        guiGraphics.pose().popPose();
        RenderSystem.enableDepthTest();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The tabs get first claim on any mouse button; candidate buttons only respond to the left
        // button.
        if (RemoteHouseTabs.mouseClicked(mouseX, mouseY, button, this.leftPos, this.topPos)) {
            return true;
        }
        if (button == 0 && clickCandidateButton(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean clickCandidateButton(double mouseX, double mouseY) {
        int guiLeft = (this.width - this.imageWidth) / 2;
        int guiTop = (this.height - this.imageHeight) / 2;

        for (int i = 0; i < WorkHouseBlockEntity.CANDIDATE_BUTTON_COUNT; i++) {
            if (this.menu.getCandidatePreviewStack(i).isEmpty()) {
                continue;
            }

            int buttonX = guiLeft + CANDIDATE_BUTTON_X + CANDIDATE_BUTTON_COLUMN_X[i % CANDIDATE_BUTTON_COLUMNS];
            int buttonY = guiTop + CANDIDATE_BUTTON_Y + CANDIDATE_BUTTON_ROW_Y[i / CANDIDATE_BUTTON_COLUMNS];
            if (isMouseOverButton(mouseX, mouseY, buttonX, buttonY)) {
                // The click sound plays and the click counts as handled even if no game mode is
                // available to send it.
                HouseButtonSounds.playClick(this.minecraft);
                if (this.minecraft != null && this.minecraft.gameMode != null) {
                    // Sends the container id and button index i to the server, where the menu's
                    // button click handler receives i.
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, i);
                    return true;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Half-open bounds, matching the 18-px button footprint.
     */
    private boolean isMouseOverButton(double mouseX, double mouseY, int buttonX, int buttonY) {
        return mouseX >= buttonX && mouseX < buttonX + CANDIDATE_BUTTON_SIZE
                && mouseY >= buttonY && mouseY < buttonY + CANDIDATE_BUTTON_SIZE;
    }
}
