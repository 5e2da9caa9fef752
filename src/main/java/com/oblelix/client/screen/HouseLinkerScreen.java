/*
 * Shows the linker editor. The menu's first ten slots hold the memories, and a hand-drawn button
 * on the left wears the first non-empty memory's item. Clicking that button with any memory stored
 * plays a click and asks the server, through a packet carrying the linker's inventory index, to
 * switch the linker mode. With no memories the button is drawn empty and swallows the click
 * without doing anything.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.menu.HouseLinkerMenu;
import com.oblelix.network.HouseLinkerSwitchModePacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Edits the ten memories of a house linker: coordinate memories and direct workstation stacks go
 * in the two rows of slots, one per target kind. The button on the left leaves the editor and opens
 * the linker's first house remotely.
 */
public class HouseLinkerScreen extends AbstractContainerScreen<HouseLinkerMenu> {
    private static final ResourceLocation GUI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/10slot_gui.png");
    private static final ResourceLocation LIST_BUTTON =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    /**
     * Assumes the menu's slots 0–9 are the memory slots, in order.
     */
    private static final int MEMORY_SLOTS = 10;
    /**
     * Button rectangle, relative to the screen's top-left, shared by drawing and hit testing.
     */
    private static final int BUTTON_X = 16;
    private static final int BUTTON_Y = 31;
    private static final int BUTTON_SIZE = 18;

    public HouseLinkerScreen(HouseLinkerMenu menu, Inventory playerInventory, Component title) {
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
        // Drawn in renderBg, so slot contents and tooltips paint over it.
        renderOpenButton(guiGraphics, mouseX, mouseY);
    }

    private void renderOpenButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = this.leftPos + BUTTON_X;
        int y = this.topPos + BUTTON_Y;
        // The button wears the first stored memory's item; with nothing stored it is drawn empty
        // and does nothing.
        ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 36, 0);
        ItemStack first = firstMemory();
        if (!first.isEmpty()) {
            // Offset by 1 so the 16-pixel item sits inside the 18-pixel frame.
            guiGraphics.renderItem(first, x + 1, y + 1);
        }
        if (isOverOpenButton(mouseX, mouseY)) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, x, y);
        }
    }

    private ItemStack firstMemory() {
        // Scans in slot order and returns the first non-empty stack, or EMPTY.
        for (int i = 0; i < MEMORY_SLOTS; i++) {
            ItemStack stack = this.menu.getSlot(i).getItem();
            if (!stack.isEmpty()) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
        // Drawn after the slot tooltip, so over the button this one ends up on top.
        if (isOverOpenButton(mouseX, mouseY)) {
            guiGraphics.renderTooltip(this.font, Component.translatable("gui.oblelix.house_linker.open_remote"),
                    mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button counts. Other buttons fall through to the normal slot handling.
        if (button == 0 && isOverOpenButton(mouseX, mouseY)) {
            if (firstMemory().isEmpty()) {
                // The click is still consumed, so it does not reach a slot under the button.
                return true;
            }
            HouseButtonSounds.playClick(this.minecraft);
            // The server gets the linker's inventory index rather than the stack, so it can find
            // the linker itself.
            PacketDistributor.sendToServer(new HouseLinkerSwitchModePacket(this.menu.getLinkerInventorySlot(), false));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean isOverOpenButton(double mouseX, double mouseY) {
        int x = this.leftPos + BUTTON_X;
        int y = this.topPos + BUTTON_Y;
        // Half-open bounds: with BUTTON_X 16 and size 18, relative x 16 through 33 hits.
        return mouseX >= x && mouseX < x + BUTTON_SIZE && mouseY >= y && mouseY < y + BUTTON_SIZE;
    }
}
