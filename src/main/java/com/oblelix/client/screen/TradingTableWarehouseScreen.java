/*
 * Client screen for a trading table's warehouse. It shows the server-supplied item list as a
 * name-sorted, scrollable 9×9 grid and turns clicks and shift-scrolls on grid cells into
 * withdrawal-request changes, applying each change to the menu at once and also sending it to the
 * server. Contents are requested when the screen opens and again every 20 client ticks. Each reply
 * passed to updateContents replaces the list and re-clamps the scroll position. The OK button
 * clears the pending requests and asks the server to execute them, and the villager panel renders
 * the packed villager and asks the server to take or place it.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;
import com.oblelix.blockentity.TradingTableBlockEntity;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.TradingTableWarehouseMenu;
import com.oblelix.network.TradingWarehouseExecutePacket;
import com.oblelix.network.TradingWarehouseRequestPacket;
import com.oblelix.network.TradingWarehouseSelectPacket;
import com.oblelix.network.TradingWarehouseVillagerPacket;
import com.oblelix.util.WarehouseContents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class TradingTableWarehouseScreen extends AbstractContainerScreen<TradingTableWarehouseMenu> {
    private static final ResourceLocation GUI =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/trading_table_warehouse_gui.png");
    private static final ResourceLocation SCROLLER = ResourceLocation.parse("container/villager/scroller");
    private static final ResourceLocation SCROLLER_DISABLED = ResourceLocation.parse("container/villager/scroller_disabled");
    private static final int COLUMNS = 9;
    private static final int ROWS = 9;
    /**
     * 81 cells per page; this is also the number of entries a single scroll position can show.
     */
    private static final int VISIBLE = COLUMNS * ROWS;
    private static final int ITEM_X = 16;
    private static final int ITEM_Y = 30;
    private static final int SCROLL_X = 8;
    private static final int SCROLL_Y = 30;
    /**
     * Together with the thumb height this leaves 132 px of thumb travel, the range both scroll-bar
     * drawing and mouse dragging map rows onto.
     */
    private static final int SCROLL_TRACK_HEIGHT = 159;
    private static final int SCROLL_THUMB_HEIGHT = 27;
    private static final int VILLAGER_CLIP_X = 198;
    private static final int VILLAGER_CLIP_Y = 8;
    private static final int VILLAGER_CLIP_WIDTH = 143;
    private static final int VILLAGER_CLIP_HEIGHT = 78;
    /**
     * The entity box is 192 px wide and 230 px tall, far larger than the 143×78 clip window, so
     * only the part of the figure inside the window is visible.
     */
    private static final int VILLAGER_CENTER_X_OFFSET = 270;
    private static final int VILLAGER_BOTTOM_Y_OFFSET = 245;
    private static final int VILLAGER_SCALE = 100;
    private static final int VILLAGER_HALF_WIDTH = 96;
    private static final int VILLAGER_HEIGHT = 230;
    private static final int EXECUTE_X = 342;
    private static final int EXECUTE_Y = 88;
    private static final int EXECUTE_SIZE = 16;
    private static final int OPERATION_X = 199;
    private static final int OPERATION_Y = 88;

    /**
     * Kept sorted by hover name, ignoring case; empty until the first contents reply arrives.
     */
    private List<WarehouseContents.ItemEntry> entries = List.of();
    /**
     * Index of the first visible grid row, kept between 0 and maxScrollRows().
     */
    private int scrollRow;
    private int refreshTicks;
    private boolean draggingScroll;

    public TradingTableWarehouseScreen(TradingTableWarehouseMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 360;
        this.imageHeight = 198;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 190;
        this.inventoryLabelY = 104;
    }

    @Override
    protected void init() {
        super.init();
        requestContents();
    }

    /**
     * Copies into a mutable list because sorting happens in place. Clamping keeps a shrunken list
     * from leaving an empty page: if 100 entries (max 3) drop to 81 entries (max 0), scrollRow
     * falls to 0.
     */
    public void updateContents(List<WarehouseContents.ItemEntry> contents) {
        this.entries = new ArrayList<>(contents);
        this.entries.sort(Comparator.comparing(entry -> entry.stack().getHoverName().getString(), String.CASE_INSENSITIVE_ORDER));
        this.scrollRow = Math.min(this.scrollRow, maxScrollRows());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Polls the server about once a second at 20 ticks per second, so counts stay current
        // while the screen is open.
        if (++this.refreshTicks >= 20) {
            this.refreshTicks = 0;
            requestContents();
        }
    }

    private void requestContents() {
        PacketDistributor.sendToServer(new TradingWarehouseRequestPacket(this.menu.containerId));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        graphics.blit(GUI, this.leftPos, this.topPos, 0.0F, 0.0F, this.imageWidth, this.imageHeight,
                this.imageWidth, this.imageHeight);
        renderScrollBar(graphics);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0x404040, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0x404040, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, slots and labels first, so the grid, ghost requests,
        // button and villager are painted over them in this order.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderWarehouseItems(graphics, mouseX, mouseY);
        renderWithdrawalRequests(graphics, mouseX, mouseY);
        renderExecuteButton(graphics, mouseX, mouseY);
        renderVillager(graphics, mouseX, mouseY);
        renderTooltip(graphics, mouseX, mouseY);
    }

    private void renderWarehouseItems(GuiGraphics graphics, int mouseX, int mouseY) {
        // Entries are laid out row-major, so the page starts scrollRow full rows into the list;
        // the loop stops at 81 cells or the end of the list.
        int first = this.scrollRow * COLUMNS;
        for (int visible = 0; visible < VISIBLE && first + visible < this.entries.size(); visible++) {
            WarehouseContents.ItemEntry entry = this.entries.get(first + visible);
            int x = this.leftPos + ITEM_X + (visible % COLUMNS) * 18;
            int y = this.topPos + ITEM_Y + (visible / COLUMNS) * 18;
            graphics.renderItem(entry.stack(), x, y);
            renderItemCount(graphics, formatCount(entry.count()), x, y, 0xFFFFFF);

            // The hit box is the 16 px item area only, not the 2 px gap that separates cells on
            // the 18 px pitch.
            if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(entry.stack()));
                tooltip.add(Component.translatable("gui.oblelix.trading_warehouse.count", entry.count()));
                graphics.renderTooltip(this.font, tooltip, entry.stack().getTooltipImage(), mouseX, mouseY);
            }
        }
    }

    private void renderVillager(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.minecraft == null || this.minecraft.level == null || this.menu.getTable() == null) {
            return;
        }
        ItemStack villagerStack = this.menu.getTable().getItem(AbstractMachineHouseBlockEntity.VILLAGER_SLOT);
        if (!(villagerStack.getItem() instanceof PackedVillagerItem packedVillager)) {
            return;
        }

        // A fresh display entity is built from the stack on every frame; a null result means there
        // is nothing to draw.
        AbstractVillager displayVillager = packedVillager.createRenderEntity(this.minecraft.level, villagerStack);
        if (displayVillager == null) {
            return;
        }

        int centerX = this.leftPos + VILLAGER_CENTER_X_OFFSET;
        int bottomY = this.topPos + VILLAGER_BOTTOM_Y_OFFSET;
        int clipLeft = this.leftPos + VILLAGER_CLIP_X;
        int clipTop = this.topPos + VILLAGER_CLIP_Y;
        int clipRight = clipLeft + VILLAGER_CLIP_WIDTH;
        int clipBottom = clipTop + VILLAGER_CLIP_HEIGHT;
        // The finally block makes sure the scissor is popped even if entity rendering throws, so
        // later drawing is not clipped.
        graphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
        try {
            // This is the vertical middle of the 230 px box. Passing the box centre as the look
            // target, instead of the real mouse position, keeps the villager facing straight
            // ahead.
            int renderCenterY = bottomY - 115;
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                    graphics,
                    centerX - VILLAGER_HALF_WIDTH, bottomY - VILLAGER_HEIGHT,
                    centerX + VILLAGER_HALF_WIDTH, bottomY,
                    VILLAGER_SCALE, 0.0F, centerX, renderCenterY, displayVillager);
        } finally {
            graphics.disableScissor();
        }
    }

    private void renderWithdrawalRequests(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int slot = 0; slot < TradingTableWarehouseMenu.OPERATION_SLOT_COUNT; slot++) {
            // Operation slot i is menu slot 2 + i. When that slot already holds a real item, no
            // ghost is drawn over it.
            if (this.menu.slots.get(2 + slot).hasItem()) {
                continue;
            }
            ItemStack stack = this.menu.getRequestStack(slot);
            long count = this.menu.getRequestCount(slot);
            if (stack.isEmpty() || count <= 0L) {
                continue;
            }
            int x = this.leftPos + OPERATION_X + slot * 18;
            int y = this.topPos + OPERATION_Y;
            graphics.renderFakeItem(stack, x, y);
            // The translucent dark fill and cyan count mark the item as a pending request rather
            // than a real stack.
            graphics.fill(x, y, x + 16, y + 16, 0x66000000);
            renderItemCount(graphics, formatCount(count), x, y, 0x99FFFF);
        }
    }

    // Shrinks the count text so it never gets wider than the 16px item slot.
    private void renderItemCount(GuiGraphics graphics, String count, int itemX, int itemY, int color) {
        // For example, text 24 px wide gives a scale of 16/24 ≈ 0.67, while text 16 px wide or
        // narrower stays at 1.0.
        float scale = Math.min(1.0F, 16.0F / this.font.width(count));
        graphics.pose().pushPose();
        // Raising z by 300 draws the text above the item models rendered in the same cell.
        graphics.pose().translate(0.0F, 0.0F, 300.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // The coordinates are given in scaled space, so after scaling the text's right edge lands
        // at itemX + 17 and its top at itemY + 9, whatever the scale.
        graphics.drawString(this.font, count, (itemX + 17) / scale - this.font.width(count),
                (itemY + 9) / scale, color, true);
        graphics.pose().popPose();
    }

    private void renderExecuteButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = this.leftPos + EXECUTE_X;
        int y = this.topPos + EXECUTE_Y;
        boolean hover = mouseX >= x && mouseX < x + EXECUTE_SIZE && mouseY >= y && mouseY < y + EXECUTE_SIZE;
        graphics.fill(x, y, x + EXECUTE_SIZE, y + EXECUTE_SIZE, hover ? 0xFFB8E0B8 : 0xFFE0E0E0);
        graphics.drawString(this.font, "OK", x + 2, y + 4, 0x207030, false);
    }

    public List<Rect2i> getJeiExclusionAreas() {
        // Marks the whole screen as off-limits to JEI overlays.
        return List.of(new Rect2i(0, 0, this.width, this.height));
    }

    private boolean isOverVillager(double mouseX, double mouseY) {
        return mouseX >= this.leftPos + VILLAGER_CLIP_X && mouseX < this.leftPos + VILLAGER_CLIP_X + VILLAGER_CLIP_WIDTH
                && mouseY >= this.topPos + VILLAGER_CLIP_Y && mouseY < this.topPos + VILLAGER_CLIP_Y + VILLAGER_CLIP_HEIGHT;
    }

    private void renderScrollBar(GuiGraphics graphics) {
        int max = maxScrollRows();
        int travel = SCROLL_TRACK_HEIGHT - SCROLL_THUMB_HEIGHT;
        // For example, with max 3 and scrollRow 1 the thumb sits round(132 / 3) = 44 px down the
        // track.
        int offset = max == 0 ? 0 : Math.round(this.scrollRow * travel / (float) max);
        graphics.blitSprite(max > 0 ? SCROLLER : SCROLLER_DISABLED,
                this.leftPos + SCROLL_X, this.topPos + SCROLL_Y + offset, 0, 6, SCROLL_THUMB_HEIGHT);
    }

    private int maxScrollRows() {
        // Total rows rounded up, minus the 9 visible rows. For example, 100 entries need 12 rows,
        // so max is 3; up to 81 entries give 0, and the scroll bar is drawn disabled.
        return Math.max(0, (this.entries.size() + COLUMNS - 1) / COLUMNS - ROWS);
    }

    private void setScrollFromMouse(double mouseY) {
        int max = maxScrollRows();
        // Measures the mouse position relative to where the thumb's centre would sit at row 0. For
        // example, with max 3 a pointer 66 px along the travel gives 66 × 3 / 132 = 1.5, which
        // rounds to row 2.
        double local = mouseY - (this.topPos + SCROLL_Y) - SCROLL_THUMB_HEIGHT / 2.0;
        this.scrollRow = max == 0 ? 0 : Mth.clamp((int) Math.round(local * max / (SCROLL_TRACK_HEIGHT - SCROLL_THUMB_HEIGHT)), 0, max);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks are checked in priority order: the execute button, grid cells, the villager
        // panel, then the scroll track; anything else falls through to the container handling.
        if (button == 0 && isOverExecute(mouseX, mouseY)) {
            // Clearing requests locally first makes the ghost items vanish at once, before the
            // server answers.
            this.menu.clearRequests();
            PacketDistributor.sendToServer(new TradingWarehouseExecutePacket(this.menu.containerId));
            HouseButtonSounds.playClick(this.minecraft);
            return true;
        }

        WarehouseContents.ItemEntry clickedEntry = warehouseEntryAt(mouseX, mouseY);
        if (clickedEntry != null && (button == 0 || button == 1)) {
            // A left click adds and a right click removes. Shift changes the step from 1 to a full
            // stack, for example 64. The entry's available count goes to adjustRequest, and a
            // one-item copy identifies the item to the server.
            long amount = hasShiftDown() ? clickedEntry.stack().getMaxStackSize() : 1;
            long delta = button == 0 ? amount : -amount;
            this.menu.adjustRequest(clickedEntry.stack(), delta, clickedEntry.count());
            PacketDistributor.sendToServer(new TradingWarehouseSelectPacket(this.menu.containerId, clickedEntry.stack().copyWithCount(1), delta));
            HouseButtonSounds.playClick(this.minecraft);
            return true;
        }

        if (button == 0 && isOverVillager(mouseX, mouseY) && this.menu.getTable() != null) {
            ItemStack stored = this.menu.getTable().getItem(AbstractMachineHouseBlockEntity.VILLAGER_SLOT);
            ItemStack carried = this.menu.getCarried();
            // The click is accepted only when taking a stored villager into an empty hand, or when
            // placing a valid villager stack into an empty slot. Only the take is mirrored
            // locally; the server packet performs the actual exchange.
            if ((!stored.isEmpty() && carried.isEmpty()) || (stored.isEmpty() && TradingTableBlockEntity.isValidTradingVillagerStack(carried))) {
                if (!stored.isEmpty() && carried.isEmpty()) {
                    this.menu.setCarried(stored.copyWithCount(1));
                }
                PacketDistributor.sendToServer(new TradingWarehouseVillagerPacket(this.menu.containerId));
                HouseButtonSounds.playClick(this.minecraft);
                return true;
            }
        }

        // The track is 6 px wide. The bottom bound uses <=, so the track's last pixel row also
        // starts a drag.
        if (button == 0 && maxScrollRows() > 0 && mouseX >= this.leftPos + SCROLL_X
                && mouseX < this.leftPos + SCROLL_X + 6
                && mouseY >= this.topPos + SCROLL_Y && mouseY <= this.topPos + SCROLL_Y + SCROLL_TRACK_HEIGHT) {
            this.draggingScroll = true;
            setScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean isOverExecute(double mouseX, double mouseY) {
        int x = this.leftPos + EXECUTE_X;
        int y = this.topPos + EXECUTE_Y;
        return mouseX >= x && mouseX < x + EXECUTE_SIZE && mouseY >= y && mouseY < y + EXECUTE_SIZE;
    }

    private WarehouseContents.ItemEntry warehouseEntryAt(double mouseX, double mouseY) {
        int localX = (int) mouseX - this.leftPos - ITEM_X;
        int localY = (int) mouseY - this.topPos - ITEM_Y;
        // Rejects points outside the 162×162 grid before any division happens.
        if (localX < 0 || localY < 0 || localX >= COLUMNS * 18 || localY >= ROWS * 18) {
            return null;
        }
        int column = localX / 18;
        int row = localY / 18;
        // Points in the 2 px gaps between cells hit no entry.
        if (localX % 18 >= 16 || localY % 18 >= 16) {
            return null;
        }
        // For example, scrollRow 2, row 1 and column 3 give (2 + 1) × 9 + 3 = 30.
        int index = (this.scrollRow + row) * COLUMNS + column;
        return index >= 0 && index < this.entries.size() ? this.entries.get(index) : null;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.draggingScroll && button == 0) {
            setScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any button ends a scroll drag, even one that started elsewhere.
        this.draggingScroll = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        WarehouseContents.ItemEntry hoveredEntry = warehouseEntryAt(mouseX, mouseY);
        if (hoveredEntry != null && hasShiftDown() && deltaY != 0.0) {
            // Shift-scrolling over an item changes its request by an eighth of a stack, never less
            // than 1: 64 gives 8, 16 gives 2, and 1 gives max(1, 0) = 1. Scrolling up adds and
            // scrolling down removes.
            long delta = ((long) Math.signum(deltaY)) * Math.max(1, hoveredEntry.stack().getMaxStackSize() / 8);
            this.menu.adjustRequest(hoveredEntry.stack(), delta, hoveredEntry.count());
            PacketDistributor.sendToServer(new TradingWarehouseSelectPacket(this.menu.containerId, hoveredEntry.stack().copyWithCount(1), delta));
            return true;
        }
        if (maxScrollRows() > 0) {
            // Scrolling up (positive deltaY) moves toward row 0; the clamp keeps the result within
            // 0 to max.
            this.scrollRow = Mth.clamp(this.scrollRow - (int) Math.signum(deltaY), 0, maxScrollRows());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    private static String formatCount(long count) {
        // Counts below 1000 stay exact; larger ones are shortened with K, M or B so they fit in a
        // slot.
        if (count < 1000) {
            return Long.toString(count);
        }
        if (count < 1000000) {
            return compact(count, 1000, "K");
        }
        if (count < 1000000000L) {
            return compact(count, 1000000, "M");
        }
        return compact(count, 1000000000L, "B");
    }

    private static String compact(long value, long divisor, String suffix) {
        long whole = value / divisor;
        // Adds one truncated decimal digit. For example, 1,560 gives whole 1 and decimal 560 × 10
        // / 1000 = 5, so "1.5K". A zero digit is dropped, so 2,040 gives "2K".
        long decimal = value % divisor * 10L / divisor;
        return decimal == 0L ? whole + suffix : whole + "." + decimal + suffix;
    }
}
