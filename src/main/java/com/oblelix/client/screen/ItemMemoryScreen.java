/*
 * Shows a ten-entry item memory as a 5×2 grid of ghost items, plus a whitelist/blacklist toggle
 * button. The grid is not made of real slots. The screen draws the stored stacks itself and maps
 * mouse positions to memory indices. A click writes a one-count copy of the carried stack, or an
 * empty stack, into the menu and sends the same change to the server with ItemMemoryUpdatePacket,
 * so both sides hold the same entries. Shift-clicking a filled inventory slot registers its item
 * in the first empty index instead of moving it, and the list-mode toggle is likewise applied
 * locally before being sent.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.menu.ItemMemoryMenu;
import com.oblelix.network.ItemMemoryUpdatePacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class ItemMemoryScreen extends AbstractContainerScreen<ItemMemoryMenu> {
    private static final ResourceLocation GUI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/10slot_gui.png");
    private static final ResourceLocation LIST_BUTTON =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    /**
     * Grid origin and 18-pixel pitch; index 7 lands in column 2, row 1, at panel position (44 +
     * 36, 23 + 18) = (80, 41).
     */
    private static final int SLOT_X = 44;
    private static final int SLOT_Y = 23;
    private static final int SLOT_COLUMNS = 5;
    private static final int SLOT_ROWS = 2;
    private static final int SLOT_SIZE = 18;
    private static final int BUTTON_X = 16;
    private static final int BUTTON_Y = 31;
    private static final int BUTTON_SIZE = 18;
    /**
     * Icon cells on the shared sheet, each drawn over the base frame by blitIconButton: the check
     * at u 18 and the cross at u 0.
     */
    private static final int CHECK_U = 18;
    private static final int CHECK_V = 0;
    private static final int CROSS_U = 0;
    private static final int CROSS_V = 0;

    public ItemMemoryScreen(ItemMemoryMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.titleLabelY = 6;
        this.inventoryLabelY = 72;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();

        guiGraphics.blit(GUI_TEXTURE, leftPos, topPos, 0.0F, 0.0F, this.imageWidth, this.imageHeight, this.imageWidth,
                this.imageHeight);
        // Drawn in the background pass, so slot highlights and the tooltips added later in render
        // appear above them.
        renderListModeButton(guiGraphics, mouseX, mouseY);
        renderStoredItems(guiGraphics);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0x404040,
                false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
        renderStoredItemTooltip(guiGraphics, mouseX, mouseY);
        renderListModeTooltip(guiGraphics, mouseX, mouseY);
    }

    private void renderListModeButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = this.leftPos + BUTTON_X;
        int y = this.topPos + BUTTON_Y;

        // Whitelist shows the check icon; otherwise the cross is shown.
        if (this.menu.isWhitelist()) {
            ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, CHECK_U, CHECK_V);
        } else {
            ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, CROSS_U, CROSS_V);
        }

        if (isMouseOverListModeButton(mouseX, mouseY)) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, x, y);
        }
    }

    private void renderStoredItems(GuiGraphics guiGraphics) {
        // The bound of 10 equals SLOT_COLUMNS * SLOT_ROWS; index % 5 gives the column and index /
        // 5 the row.
        for (int index = 0; index < 10; index++) {
            ItemStack stack = this.menu.getStoredItem(index);
            // Empty entries are skipped, leaving the background cell visible.
            if (stack.isEmpty()) {
                continue;
            }

            int x = this.leftPos + SLOT_X + (index % SLOT_COLUMNS) * SLOT_SIZE;
            int y = this.topPos + SLOT_Y + (index / SLOT_COLUMNS) * SLOT_SIZE;
            guiGraphics.renderItem(stack, x, y);
            guiGraphics.renderItemDecorations(this.font, stack, x, y);
        }
    }

    private void renderStoredItemTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // A negative result means the mouse is not over a memory cell, so no tooltip is drawn.
        int slot = getMemorySlotAt(mouseX, mouseY);
        if (slot < 0) {
            return;
        }

        ItemStack stack = this.menu.getStoredItem(slot);
        if (!stack.isEmpty()) {
            guiGraphics.renderTooltip(this.font, stack, mouseX, mouseY);
        }
    }

    private void renderListModeTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (isMouseOverListModeButton(mouseX, mouseY)) {
            guiGraphics.renderTooltip(this.font,
                    this.menu.isWhitelist()
                            ? Component.translatable("gui.oblelix.item_memory.whitelist")
                            : Component.translatable("gui.oblelix.item_memory.blacklist"),
                    mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && isMouseOverListModeButton(mouseX, mouseY)) {
            HouseButtonSounds.playClick(this.minecraft);
            // Toggled locally first so the icon changes right away; the packet then carries the
            // same toggle to the server.
            this.menu.toggleListMode();
            PacketDistributor.sendToServer(ItemMemoryUpdatePacket.toggle(this.menu.containerId));
            return true;
        }

        // Any mouse button reaches this branch, not only the left one; an empty hand clears the
        // cell.
        int slot = getMemorySlotAt(mouseX, mouseY);
        if (slot >= 0) {
            ItemStack carried = this.getMenu().getCarried();
            // When the menu reports the carried item as already present for this cell, the click
            // is consumed and nothing is written or sent.
            if (!carried.isEmpty() && this.menu.containsStoredItem(slot, carried)) {
                return true;
            }

            ItemStack stored = ItemStack.EMPTY;
            if (!carried.isEmpty()) {
                // The copy leaves the carried stack untouched, and its count is forced to 1
                // because only the item itself is remembered.
                stored = carried.copy();
                stored.setCount(1);
            }
            this.menu.setStoredItem(slot, stored);
            PacketDistributor.sendToServer(ItemMemoryUpdatePacket.setSlot(this.menu.containerId, slot, stored));
            HouseButtonSounds.playClick(this.minecraft);
            return true;
        }

        // Clicks outside the grid and the button fall through to normal container handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        // registerFirstEmpty returns true on every path, so a shift-click with the left or right
        // button on a filled slot never reaches the normal shift-move.
        if (slot != null && (mouseButton == 0 || mouseButton == 1) && hasShiftDown() && slot.hasItem()) {
            if (registerFirstEmpty(slot.getItem())) {
                return;
            }
        }

        super.slotClicked(slot, slotId, mouseButton, type);
    }

    private boolean registerFirstEmpty(ItemStack stack) {
        // The menu is queried with index -1; a true answer skips registration but still consumes
        // the click.
        if (stack.isEmpty() || this.menu.containsStoredItem(-1, stack)) {
            return true;
        }

        // Uses the lowest empty index; when all ten are filled, nothing is written and the click
        // is still consumed.
        for (int slot = 0; slot < 10; slot++) {
            if (this.menu.getStoredItem(slot).isEmpty()) {
                ItemStack stored = stack.copy();
                stored.setCount(1);
                this.menu.setStoredItem(slot, stored);
                PacketDistributor.sendToServer(ItemMemoryUpdatePacket.setSlot(this.menu.containerId, slot, stored));
                HouseButtonSounds.playClick(this.minecraft);
                return true;
            }
        }

        return true;
    }

    private boolean isMouseOverListModeButton(double mouseX, double mouseY) {
        int x = this.leftPos + BUTTON_X;
        int y = this.topPos + BUTTON_Y;
        return mouseX >= x && mouseX < x + BUTTON_SIZE && mouseY >= y && mouseY < y + BUTTON_SIZE;
    }

    private int getMemorySlotAt(double mouseX, double mouseY) {
        // The cast truncates the mouse position, and any point left of or above the grid is
        // rejected just below.
        int localX = (int) mouseX - this.leftPos - SLOT_X;
        int localY = (int) mouseY - this.topPos - SLOT_Y;
        if (localX < 0 || localY < 0) {
            return -1;
        }

        // Example: localX 40 and localY 20 give column 2 and row 1, which is index 1 * 5 + 2 = 7.
        int col = localX / SLOT_SIZE;
        int row = localY / SLOT_SIZE;
        if (col < 0 || col >= SLOT_COLUMNS || row < 0 || row >= SLOT_ROWS) {
            return -1;
        }
        // The last 2 pixels of each 18-pixel cell count as gap; localX 34 gives 34 % 18 = 16, so
        // it returns -1.
        if (localX % SLOT_SIZE >= 16 || localY % SLOT_SIZE >= 16) {
            return -1;
        }

        return row * SLOT_COLUMNS + col;
    }
}
