/*
 * Draws the settings panel for a compact storage block, reading every value from the menu's block
 * entity and sending each change to the server as a packet that carries a numeric setting id.
 * Clicking a toggle or the mode button flips the value on the local block entity at once and then
 * sends it. The two number fields send only when committed: by Enter, by a left click outside the
 * field, or when the screen closes. The committed fields hold the last applied numbers, so
 * unchanged values are not resent and an emptied field can be restored.
 */
package com.oblelix.client.screen;

import com.oblelix.blockentity.CompactBlockBlockEntity;
import com.oblelix.menu.CompactBlockMenu;
import com.oblelix.network.CompactBlockSettingsPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class CompactBlockScreen extends AbstractContainerScreen<CompactBlockMenu> {
    private static final ResourceLocation LIST_BUTTON = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    /**
     * These become imageWidth and imageHeight, from which the base screen centres the panel and
     * sets leftPos and topPos.
     */
    private static final int PANEL_WIDTH = 250;
    private static final int PANEL_HEIGHT = 174;
    private static final int BUTTON_SIZE = 18;
    /**
     * Every X and Y offset below is relative to leftPos and topPos. Each toggle takes a
     * BUTTON_SIZE square, and the mouse hit tests use the same offsets as drawing.
     */
    private static final int LOCK_X = 40;
    private static final int COUNT_X = 145;
    private static final int TOGGLE_Y = 67;
    private static final int MAX_TOGGLE_X = 18;
    private static final int MAX_Y = 105;
    private static final int SIGNAL_TOGGLE_X = 18;
    private static final int SIGNAL_Y = 139;
    private static final int FIELD_X = 132;
    private static final int MAX_FIELD_WIDTH = 96;
    private static final int SIGNAL_FIELD_WIDTH = 58;
    private static final int MODE_X = 196;
    private static final int MODE_WIDTH = 36;
    /**
     * Horizontal offsets of each setting's icon in the LIST_BUTTON sheet. All four icons share the
     * row SETTING_ICON_V.
     */
    private static final int LOCK_ICON_U = 54;
    private static final int COUNT_ICON_U = 72;
    private static final int MAX_ICON_U = 90;
    private static final int SIGNAL_ICON_U = 108;
    private static final int SETTING_ICON_V = 94;

    private EditBox maxCountBox;
    private EditBox signalThresholdBox;
    /**
     * Last number applied for each field. commitNumber compares against these to skip duplicate
     * sends and uses them to refill a field left empty.
     */
    private long committedMaxCount;
    private long committedSignalThreshold;

    public CompactBlockScreen(CompactBlockMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = PANEL_WIDTH;
        this.imageHeight = PANEL_HEIGHT;
    }

    @Override
    protected void init() {
        super.init();
        CompactBlockBlockEntity storage = this.menu.getStorage();
        // With no storage the fields show 64 and 1, but commitNumber never sends while storage is
        // null.
        this.committedMaxCount = storage == null ? 64 : storage.getMaxCount();
        this.committedSignalThreshold = storage == null ? 1 : storage.getRedstoneThreshold();
        this.maxCountBox = this.createNumberBox(FIELD_X, MAX_Y, MAX_FIELD_WIDTH, this.committedMaxCount);
        this.signalThresholdBox = this.createNumberBox(FIELD_X, SIGNAL_Y, SIGNAL_FIELD_WIDTH, this.committedSignalThreshold);
    }

    private EditBox createNumberBox(int relativeX, int relativeY, int width, long value) {
        EditBox box = new EditBox(this.font, this.leftPos + relativeX, this.topPos + relativeY, width, BUTTON_SIZE, Component.empty());
        // 19 characters is the digit count of Long.MAX_VALUE, so longer text can never parse.
        box.setMaxLength(19);
        box.setFilter(CompactBlockScreen::isValidNumberText);
        box.setValue(Long.toString(value));
        this.addRenderableWidget(box);
        return box;
    }

    private static boolean isValidNumberText(String text) {
        if (text.isEmpty()) {
            return true;
        }
        // Only digits pass, so signs and negative numbers cannot be typed. The parse check below
        // still rejects 19-digit text above Long.MAX_VALUE, such as nineteen 9s.
        if (text.length() > 19 || !text.chars().allMatch(Character::isDigit)) {
            return false;
        }
        try {
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    // Setting ids: 0 lock, 1 hide count, 2 max enabled, 3 max count, 4 signal enabled, 5 signal threshold, 6 signal above
    private void commitNumber(EditBox box, int setting) {
        // Returns when the field was never created.
        if (box == null) {
            return;
        }
        // Empty text is never sent. The field is refilled with its committed value, with setting 3
        // choosing the max count and any other id the threshold.
        if (box.getValue().isEmpty()) {
            box.setValue(Long.toString(setting == 3
                    ? this.committedMaxCount
                    : this.committedSignalThreshold));
            return;
        }

        // Cannot throw, because the filter admits only empty text or digits that parse as a long,
        // and empty text returned above.
        long value = Long.parseLong(box.getValue());
        CompactBlockBlockEntity storage = this.menu.getStorage();
        if (storage == null) {
            return;
        }
        if (setting == 3) {
            // Skipping equal values keeps a second commit of the same text, for example from
            // onClose after Enter, from sending a duplicate packet.
            if (value == this.committedMaxCount) {
                return;
            }
            this.committedMaxCount = value;
            // Applied locally before sending so the screen shows the new value without waiting for
            // the server.
            storage.setMaxCount(value);
        } else {
            if (value == this.committedSignalThreshold) {
                return;
            }
            this.committedSignalThreshold = value;
            storage.setRedstoneThreshold(value);
        }
        this.sendSetting(setting, value, false);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The panel is filled first so the item and the toggles draw on top of it.
        this.drawPanel(graphics);
        CompactBlockBlockEntity storage = this.menu.getStorage();
        if (storage == null) {
            return;
        }
        if (storage.hasRegisteredItem()) {
            // Centres the 16-pixel item: 250 / 2 - 8 = 117 from the panel's left edge.
            graphics.renderItem(storage.getStoredItem(), this.leftPos + (PANEL_WIDTH / 2) - 8, this.topPos + 29);
        }
        this.renderToggle(graphics, mouseX, mouseY, LOCK_X, TOGGLE_Y, LOCK_ICON_U, storage.isLocked());
        this.renderToggle(graphics, mouseX, mouseY, COUNT_X, TOGGLE_Y, COUNT_ICON_U, storage.isCountHidden());
        this.renderToggle(graphics, mouseX, mouseY, MAX_TOGGLE_X, MAX_Y, MAX_ICON_U, storage.isMaxEnabled());
        this.renderToggle(graphics, mouseX, mouseY, SIGNAL_TOGGLE_X, SIGNAL_Y, SIGNAL_ICON_U, storage.isRedstoneEnabled());
        this.renderModeButton(graphics, mouseX, mouseY, storage.isRedstoneAbove());
    }

    private void drawPanel(GuiGraphics graphics) {
        int x = this.leftPos;
        int y = this.topPos;
        // Nested fills inset by 3, 6 and 7 pixels give a dark outer edge, a light bevel, a grey
        // line and a light face.
        graphics.fill(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, 0xFF202020);
        graphics.fill(x + 3, y + 3, x + PANEL_WIDTH - 3, y + PANEL_HEIGHT - 3, 0xFFC6C6C6);
        graphics.fill(x + 6, y + 6, x + PANEL_WIDTH - 6, y + PANEL_HEIGHT - 6, 0xFF8B8B8B);
        graphics.fill(x + 7, y + 7, x + PANEL_WIDTH - 7, y + PANEL_HEIGHT - 7, 0xFFD6D6D6);
        // One-pixel separators at y 96 and 130 split the toggle row (y 67) from the max row (y
        // 105), and the max row from the signal row (y 139).
        graphics.fill(x + 12, y + 96, x + PANEL_WIDTH - 12, y + 97, 0xFF8B8B8B);
        graphics.fill(x + 12, y + 130, x + PANEL_WIDTH - 12, y + 131, 0xFF8B8B8B);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        CompactBlockBlockEntity storage = this.menu.getStorage();
        // The stored item's name replaces the screen title once an item is registered.
        Component displayedTitle = storage != null && storage.hasRegisteredItem()
                ? storage.getStoredItem().getHoverName()
                : this.title;
        drawCentered(graphics, displayedTitle, PANEL_WIDTH / 2, 10, 0x303030);
        Component count = Component.translatable("gui.oblelix.compact_block.current",
                storage == null ? 0L : storage.getStoredCount());
        drawCentered(graphics, count, PANEL_WIDTH / 2, 49, 0x303030);
        // Each label sits 5 pixels right of its button and 5 below its top. For example, the lock
        // label is at 40 + 18 + 5 = 63 and 67 + 5 = 72.
        graphics.drawString(this.font, Component.translatable("gui.oblelix.compact_block.lock"), 63, 72, 0x303030, false);
        graphics.drawString(this.font, Component.translatable("gui.oblelix.compact_block.hide_count"), 168, 72, 0x303030, false);
        graphics.drawString(this.font, Component.translatable("gui.oblelix.compact_block.max"), 42, 110, 0x303030, false);
        graphics.drawString(this.font, Component.translatable("gui.oblelix.compact_block.signal"), 42, 144, 0x303030, false);
    }

    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        // Subtracts half the text width, so 40-pixel text centred at 125 starts at x 105.
        graphics.drawString(this.font, text, centerX - this.font.width(text) / 2, y, color, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, the widgets and the labels, so both tooltips are
        // drawn above them, with the setting tooltip last.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
        this.renderSettingTooltip(graphics, mouseX, mouseY);
    }

    private void renderSettingTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // The hit regions do not overlap, so at most one key is chosen. Outside every region no
        // tooltip is drawn.
        String key = null;
        if (this.inside18(mouseX, mouseY, LOCK_X, TOGGLE_Y)) {
            key = "gui.oblelix.compact_block.lock.tooltip";
        } else if (this.inside18(mouseX, mouseY, COUNT_X, TOGGLE_Y)) {
            key = "gui.oblelix.compact_block.hide_count.tooltip";
        } else if (this.inside18(mouseX, mouseY, MAX_TOGGLE_X, MAX_Y)) {
            key = "gui.oblelix.compact_block.max.tooltip";
        } else if (this.inside18(mouseX, mouseY, SIGNAL_TOGGLE_X, SIGNAL_Y)) {
            key = "gui.oblelix.compact_block.signal.tooltip";
        } else if (this.inside(mouseX, mouseY, MODE_X, SIGNAL_Y, MODE_WIDTH, BUTTON_SIZE)) {
            key = "gui.oblelix.compact_block.mode.tooltip";
        }
        if (key != null) {
            graphics.renderTooltip(this.font, Component.translatable(key), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The pending field is committed before the click is handled, so clicking a toggle also
        // applies a number still being edited.
        if (button == 0) {
            this.commitFocusedFieldWhenClickedOutside(mouseX, mouseY);
        }
        CompactBlockBlockEntity storage = this.menu.getStorage();
        if (button == 0 && storage != null) {
            // Each toggle flips the local value, sends the new state as 1 or 0 with a click sound,
            // and consumes the click. With no storage, every click falls through to super.
            if (this.inside18(mouseX, mouseY, LOCK_X, TOGGLE_Y)) {
                storage.setLocked(!storage.isLocked());
                this.sendSetting(0, storage.isLocked() ? 1 : 0, true);
                return true;
            }
            if (this.inside18(mouseX, mouseY, COUNT_X, TOGGLE_Y)) {
                storage.setCountHidden(!storage.isCountHidden());
                this.sendSetting(1, storage.isCountHidden() ? 1 : 0, true);
                return true;
            }
            if (this.inside18(mouseX, mouseY, MAX_TOGGLE_X, MAX_Y)) {
                storage.setMaxEnabled(!storage.isMaxEnabled());
                this.sendSetting(2, storage.isMaxEnabled() ? 1 : 0, true);
                return true;
            }
            if (this.inside18(mouseX, mouseY, SIGNAL_TOGGLE_X, SIGNAL_Y)) {
                storage.setRedstoneEnabled(!storage.isRedstoneEnabled());
                this.sendSetting(4, storage.isRedstoneEnabled() ? 1 : 0, true);
                return true;
            }
            if (this.inside(mouseX, mouseY, MODE_X, SIGNAL_Y, MODE_WIDTH, BUTTON_SIZE)) {
                storage.setRedstoneAbove(!storage.isRedstoneAbove());
                this.sendSetting(6, storage.isRedstoneAbove() ? 1 : 0, true);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void commitFocusedFieldWhenClickedOutside(double mouseX, double mouseY) {
        // A click inside the focused field keeps it in edit mode. A click anywhere else commits it
        // and drops focus.
        if (this.maxCountBox != null
                && this.maxCountBox.isFocused()
                && !this.inside(mouseX, mouseY, FIELD_X, MAX_Y, MAX_FIELD_WIDTH, BUTTON_SIZE)) {
            this.commitNumber(this.maxCountBox, 3);
            this.maxCountBox.setFocused(false);
        }
        if (this.signalThresholdBox != null
                && this.signalThresholdBox.isFocused()
                && !this.inside(mouseX, mouseY, FIELD_X, SIGNAL_Y, SIGNAL_FIELD_WIDTH, BUTTON_SIZE)) {
            this.commitNumber(this.signalThresholdBox, 5);
            this.signalThresholdBox.setFocused(false);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter commits whichever field has focus and consumes the key. Other keys, and Enter with
        // no field focused, go to super.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (this.maxCountBox != null && this.maxCountBox.isFocused()) {
                this.commitNumber(this.maxCountBox, 3);
                this.maxCountBox.setFocused(false);
                return true;
            }
            if (this.signalThresholdBox != null && this.signalThresholdBox.isFocused()) {
                this.commitNumber(this.signalThresholdBox, 5);
                this.signalThresholdBox.setFocused(false);
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Fields still being edited are committed on close. These run before super.onClose, so any
        // settings packet is sent before the screen closes its container.
        this.commitNumber(this.maxCountBox, 3);
        this.commitNumber(this.signalThresholdBox, 5);
        super.onClose();
    }

    private void sendSetting(int setting, long value, boolean sound) {
        // The menu's containerId goes with every setting so the server can match the change to
        // this open menu.
        PacketDistributor.sendToServer(new CompactBlockSettingsPacket(this.menu.containerId, setting, value));
        if (sound) {
            HouseButtonSounds.playClick(this.minecraft);
        }
    }

    private void renderToggle(GuiGraphics graphics, int mouseX, int mouseY, int relativeX, int relativeY, int iconU, boolean enabled) {
        int x = this.leftPos + relativeX;
        int y = this.topPos + relativeY;
        // The icon is always drawn. The enabled overlay from u = BUTTON_SIZE, v = 0 and the hover
        // frame are layered over it.
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, x, y, iconU, SETTING_ICON_V);
        if (enabled) {
            ListButtonSprites.blit(graphics, LIST_BUTTON, x, y, BUTTON_SIZE, 0);
        }
        if (this.inside18(mouseX, mouseY, relativeX, relativeY)) {
            ListButtonSprites.blitHoverFrame(graphics, LIST_BUTTON, x, y);
        }
    }

    private void renderModeButton(GuiGraphics graphics, int mouseX, int mouseY, boolean above) {
        int x = this.leftPos + MODE_X;
        int y = this.topPos + SIGNAL_Y;
        // A one-pixel dark border around a face that lightens while the mouse is over the button.
        graphics.fill(x, y, x + MODE_WIDTH, y + BUTTON_SIZE, 0xFF373737);
        graphics.fill(x + 1, y + 1, x + MODE_WIDTH - 1, y + BUTTON_SIZE - 1,
                this.inside(mouseX, mouseY, MODE_X, SIGNAL_Y, MODE_WIDTH, BUTTON_SIZE) ? 0xFFE8E8E8 : 0xFFC6C6C6);
        Component mode = Component.translatable(above
                ? "gui.oblelix.compact_block.above"
                : "gui.oblelix.compact_block.below");
        // BUTTON_SIZE equals half of MODE_WIDTH, so the text is centred on the button. For
        // example, 24-pixel text starts 18 - 12 = 6 pixels in.
        graphics.drawString(this.font, mode, x + BUTTON_SIZE - this.font.width(mode) / 2, y + 5, 0x303030, false);
    }

    private boolean inside18(double mouseX, double mouseY, int relativeX, int relativeY) {
        return this.inside(mouseX, mouseY, relativeX, relativeY, BUTTON_SIZE, BUTTON_SIZE);
    }

    private boolean inside(double mouseX, double mouseY, int relativeX, int relativeY, int width, int height) {
        int x = this.leftPos + relativeX;
        int y = this.topPos + relativeY;
        // Bounds are half-open. With leftPos 100, the lock button spans 140 <= mouseX < 158, so
        // adjacent regions never both match.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
