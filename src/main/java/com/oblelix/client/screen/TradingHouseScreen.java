/*
 * Draws and drives the client screen for a trading house menu: a scrollable list of up to seven
 * merchant offers, a reset button, an experience bar and the player inventory, all positioned
 * relative to leftPos and topPos. Every frame, render pulls the current offers from the block
 * entity behind the menu, clamps scrollOffset to them, then draws rows, scroller, reset button,
 * experience bar, tabs and tooltips. Mouse handlers change only scrollOffset and draggingScroller
 * locally. Trade and reset clicks go to the server as numbered menu button ids through
 * clickButton.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.blockentity.TradingHouseBlockEntity;
import com.oblelix.menu.TradingHouseMenu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class TradingHouseScreen extends AbstractContainerScreen<TradingHouseMenu> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/trading_house_gui.png");
    private static final ResourceLocation EXPERIENCE_BAR_BACKGROUND =
            ResourceLocation.parse("container/villager/experience_bar_background");
    private static final ResourceLocation EXPERIENCE_BAR_CURRENT =
            ResourceLocation.parse("container/villager/experience_bar_current");
    private static final ResourceLocation SCROLLER =
            ResourceLocation.parse("container/villager/scroller");
    private static final ResourceLocation SCROLLER_DISABLED =
            ResourceLocation.parse("container/villager/scroller_disabled");
    private static final ResourceLocation TRADE_ARROW =
            ResourceLocation.parse("container/villager/trade_arrow");
    private static final ResourceLocation TRADE_ARROW_OUT_OF_STOCK =
            ResourceLocation.parse("container/villager/trade_arrow_out_of_stock");
    private static final ResourceLocation DISCOUNT_STRIKETHROUGH =
            ResourceLocation.parse("container/villager/discount_strikethrough");
    private static final ResourceLocation LIST_BUTTON =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    /**
     * Pixel offsets from the top-left corner of the GUI texture. The list spans VISIBLE_TRADES
     * rows of TRADE_ROW_HEIGHT, so rows occupy y 18 to 158.
     */
    private static final int TRADE_LIST_X = 5;
    private static final int TRADE_LIST_Y = 18;
    private static final int TRADE_LIST_WIDTH = 88;
    private static final int TRADE_ROW_HEIGHT = 20;
    private static final int TRADE_ITEM_SIZE = 16;
    private static final int VISIBLE_TRADES = 7;
    private static final Component TRADES_LABEL = Component.translatable("merchant.trades");
    private static final Component LEVEL_SEPARATOR = Component.literal(" - ");
    private static final Component NEED_VILLAGER =
            Component.translatable("gui.oblelix.trading_house.need_villager");
    private static final Component NEED_PROFESSION =
            Component.translatable("gui.oblelix.trading_house.need_profession");

    /**
     * Index of the offer shown in the top row. renderTrades clamps it every frame, so a list that
     * shrank while scrolled cannot leave it past the end.
     */
    private int scrollOffset;
    /**
     * Set only by a left click on the scroller track and cleared at the start of every left click.
     * While it is set, mouseDragged moves the list.
     */
    private boolean draggingScroller;

    public TradingHouseScreen(TradingHouseMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The background is 276 wide, so leftPos centres this wider image rather than the usual
        // container width.
        this.imageWidth = 276;
        this.imageHeight = 166;
        this.titleLabelX = 5;
        this.titleLabelY = 6;
        this.inventoryLabelX = 108;
        this.inventoryLabelY = 72;
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        Component title = this.getHeaderTitle();
        // Centres the header on x = 49 + 276 / 2 = 187, over the right-hand part of the image. The
        // trades label below is centred on 5 + 48 = 53, over the list.
        guiGraphics.drawString(this.font, title, 49 + this.imageWidth / 2 - this.font.width(title) / 2, 6, 0x404040, false);
        guiGraphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0x404040, false);
        int tradesWidth = this.font.width(TRADES_LABEL);
        guiGraphics.drawString(this.font, TRADES_LABEL, TRADE_LIST_X - tradesWidth / 2 + 48, 6, 0x404040, false);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        guiGraphics.blit(TEXTURE, this.leftPos, this.topPos, 0.0F, 0.0F, this.imageWidth, this.imageHeight, this.imageWidth, this.imageHeight);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, slots and labels first, so the trade rows, reset
        // button and bar are painted on top. The two tooltip calls come last so they stay above
        // everything else.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTrades(guiGraphics, mouseX, mouseY);

        if (this.canResetTrades()) {
            this.renderResetButton(guiGraphics, mouseX, mouseY);
        }
        this.renderXp(guiGraphics);
        RemoteHouseTabs.render(guiGraphics, mouseX, mouseY, this.leftPos, this.topPos);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
        this.renderTradeItemTooltip(guiGraphics, mouseX, mouseY);
    }

    private void renderTrades(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        MerchantOffers offers = this.getOffers();
        int maxOffset = Math.max(0, offers.size() - VISIBLE_TRADES);
        // Clamp against the live offer count. With 10 offers maxOffset is 3, so an offset of 5
        // left from a longer list becomes 3.
        this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, maxOffset));
        this.renderScroller(guiGraphics, offers);

        for (int row = 0; row < VISIBLE_TRADES; row++) {
            int offerIndex = this.scrollOffset + row;
            // Lists shorter than seven stop early, leaving the remaining rows blank.
            if (offerIndex >= offers.size()) {
                break;
            }

            int x = this.leftPos + TRADE_LIST_X;
            int y = this.topPos + TRADE_LIST_Y + row * TRADE_ROW_HEIGHT;
            MerchantOffer offer = offers.get(offerIndex);
            this.renderTradeButton(guiGraphics, x, y, mouseX, mouseY);
            this.renderOffer(guiGraphics, offer, x, y);

            // isTradeEnabled is looked up by absolute offer index, not row. The dark overlay is
            // pushed to z 300 so it covers the items already rendered in the row.
            if (!this.menu.isTradeEnabled(offerIndex)) {
                guiGraphics.pose().pushPose();
                guiGraphics.pose().translate(0.0F, 0.0F, 300.0F);
                guiGraphics.fill(x, y, x + TRADE_LIST_WIDTH, y + TRADE_ROW_HEIGHT, 0x88000000);
                guiGraphics.pose().popPose();
            }
        }
    }

    private void renderTradeButton(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        // The row background comes from v = 54 of the list button texture, and the hovered version
        // from v = 74. These are two 20-pixel bands, and the hover band is drawn over the normal
        // one.
        guiGraphics.blit(LIST_BUTTON, x, y, 0, 0.0F, 54.0F, TRADE_LIST_WIDTH, TRADE_ROW_HEIGHT, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        if (mouseX >= x && mouseX < x + TRADE_LIST_WIDTH && mouseY >= y && mouseY < y + TRADE_ROW_HEIGHT) {
            guiGraphics.blit(LIST_BUTTON, x, y, 0, 0.0F, 74.0F, TRADE_LIST_WIDTH, TRADE_ROW_HEIGHT, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        }
    }

    private void renderOffer(GuiGraphics guiGraphics, MerchantOffer offer, int x, int y) {
        ItemStack baseCostA = offer.getBaseCostA();
        ItemStack costA = offer.getCostA();
        ItemStack costB = offer.getCostB();
        ItemStack result = offer.getResult();
        // Item slots sit at x + 5 for the first cost, x + 35 for the second cost and x + 68 for
        // the result. getHoveredTradeItem uses the same offsets for tooltips.
        this.renderAndDecorateCostA(guiGraphics, costA, baseCostA, x + 5, y + 2);
        if (!costB.isEmpty()) {
            guiGraphics.renderFakeItem(costB, x + 35, y + 2);
            guiGraphics.renderItemDecorations(this.font, costB, x + 35, y + 2);
        }

        this.renderButtonArrows(guiGraphics, offer, x, y + 2);
        guiGraphics.renderFakeItem(result, x + 68, y + 2);
        guiGraphics.renderItemDecorations(this.font, result, x + 68, y + 2);
    }

    private void renderButtonArrows(GuiGraphics guiGraphics, MerchantOffer offer, int x, int y) {
        RenderSystem.enableBlend();
        guiGraphics.blitSprite(offer.isOutOfStock() ? TRADE_ARROW_OUT_OF_STOCK : TRADE_ARROW, x + 55, y + 3, 0, 10, 9);
    }

    private void renderAndDecorateCostA(GuiGraphics guiGraphics, ItemStack cost, ItemStack baseCost, int x, int y) {
        guiGraphics.renderFakeItem(cost, x, y);
        // Equal counts mean no discount, so the stack is decorated normally with its own count.
        if (baseCost.getCount() == cost.getCount()) {
            guiGraphics.renderItemDecorations(this.font, cost, x, y);
            return;
        }

        // Discounted case: the base stack's count is drawn in the usual corner (a count of 1 is
        // forced to show "1"). The current count is then drawn at z 200 to its right, and the
        // strikethrough at z 300 is laid over the base count. For a base of 10 and a cost of 8,
        // "10" is crossed out and "8" appears beside it.
        guiGraphics.renderItemDecorations(this.font, baseCost, x, y, baseCost.getCount() == 1 ? "1" : null);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0F, 0.0F, 200.0F);
        String count = cost.getCount() == 1 ? "1" : String.valueOf(cost.getCount());
        this.font.drawInBatch(count, x + 14 + 19.0F - 2.0F - this.font.width(count), y + 9.0F, 0xFFFFFF, true,
                guiGraphics.pose().last().pose(), guiGraphics.bufferSource(), Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT,
                false);
        guiGraphics.pose().popPose();
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0F, 0.0F, 300.0F);
        guiGraphics.blitSprite(DISCOUNT_STRIKETHROUGH, x + 7, y + 12, 0, 9, 2);
        guiGraphics.pose().popPose();
    }

    private void renderTradeItemTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        ItemStack hoveredStack = this.getHoveredTradeItem(mouseX, mouseY);
        if (!hoveredStack.isEmpty()) {
            guiGraphics.renderTooltip(this.font, hoveredStack, mouseX, mouseY);
        }
    }

    /**
     * Resolves the row under the mouse with tradeIndexAt, then checks the three slot squares of
     * that row in order. It returns EMPTY when the pointer is between slots or outside the list.
     */
    private ItemStack getHoveredTradeItem(int mouseX, int mouseY) {
        int tradeIndex = this.tradeIndexAt(mouseX, mouseY);
        if (tradeIndex < 0) {
            return ItemStack.EMPTY;
        }

        MerchantOffers offers = this.getOffers();
        if (tradeIndex >= offers.size()) {
            return ItemStack.EMPTY;
        }

        // Converts the absolute offer index back to a visible row so the slot squares line up with
        // what renderTrades drew.
        int row = tradeIndex - this.scrollOffset;
        int x = this.leftPos + TRADE_LIST_X;
        int y = this.topPos + TRADE_LIST_Y + row * TRADE_ROW_HEIGHT;
        MerchantOffer offer = offers.get(tradeIndex);
        if (this.isMouseOverItem(mouseX, mouseY, x + 5, y + 2)) {
            return offer.getCostA();
        }

        // The second cost slot only counts when the offer has a second cost, matching renderOffer,
        // which draws nothing there otherwise.
        if (!offer.getCostB().isEmpty() && this.isMouseOverItem(mouseX, mouseY, x + 35, y + 2)) {
            return offer.getCostB();
        }

        if (this.isMouseOverItem(mouseX, mouseY, x + 68, y + 2)) {
            return offer.getResult();
        }

        return ItemStack.EMPTY;
    }

    /**
     * Half-open 16-pixel square: the pixel at x + 16 already falls outside.
     */
    private boolean isMouseOverItem(int mouseX, int mouseY, int x, int y) {
        return mouseX >= x
                && mouseX < x + TRADE_ITEM_SIZE
                && mouseY >= y
                && mouseY < y + TRADE_ITEM_SIZE;
    }

    /**
     * The hit box in mouseClicked uses the same 110, 39 and 18 by 18 square.
     */
    private void renderResetButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = this.leftPos + 110;
        int y = this.topPos + 39;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, 54, 18);

        if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, x, y);
        }
    }

    private void renderXp(GuiGraphics guiGraphics) {
        // No bar is drawn without a villager or profession, or for a wandering trader.
        if (!this.hasTradingVillager() || !this.hasProfession() || this.hasWanderingTrader()) {
            return;
        }

        int level = this.menu.getData(2);
        int xp = this.menu.getData(3);
        // At the maximum level the bar is skipped entirely. Below the minimum experience for the
        // level, or when the level cannot rise, only the empty background shows.
        if (level < VillagerData.MAX_VILLAGER_LEVEL) {
            guiGraphics.blitSprite(EXPERIENCE_BAR_BACKGROUND, this.leftPos + 136, this.topPos + 16, 0, 102, 5);
            int minXp = VillagerData.getMinXpPerLevel(level);
            if (xp < minXp || !VillagerData.canLevelUp(level)) {
                return;
            }

            // Scales the experience gained within the level to 0 to 100 pixels. With a minimum of
            // 10 and a maximum of 70, progress is 100 / 60; 40 experience gives floor(30 × 1.667)
            // = 50, so 51 pixels are filled. The +1 makes even zero progress show one pixel.
            float progress = 100.0F / (VillagerData.getMaxXpPerLevel(level) - minXp);
            int filled = Math.min(Mth.floor(progress * (xp - minXp)), 100);
            guiGraphics.blitSprite(EXPERIENCE_BAR_CURRENT, 102, 5, 0, 0, this.leftPos + 136, this.topPos + 16, 0, filled + 1, 5);
        }
    }

    /**
     * Checks run in priority order: no villager, then wandering trader, then missing profession,
     * then profession with level. The level suffix is added only when the synced level lies within
     * the villager level range.
     */
    private Component getHeaderTitle() {
        TradingHouseBlockEntity tradingHouse = this.getTradingHouse();
        if (tradingHouse == null || !tradingHouse.hasTradingVillager()) {
            return NEED_VILLAGER;
        }

        if (tradingHouse.hasWanderingTrader()) {
            return Component.translatable(tradingHouse.getWanderingTraderTranslationKey());
        }

        if (!tradingHouse.hasProfession()) {
            return NEED_PROFESSION;
        }

        int level = this.menu.getData(2);
        Component profession = Component.translatable(tradingHouse.getProfessionTranslationKey());
        if (level < VillagerData.MIN_VILLAGER_LEVEL || level > VillagerData.MAX_VILLAGER_LEVEL) {
            return profession;
        }

        return profession.copy()
                .append(LEVEL_SEPARATOR)
                .append(Component.translatable("merchant.level." + level));
    }

    private boolean hasTradingVillager() {
        TradingHouseBlockEntity tradingHouse = this.getTradingHouse();
        return tradingHouse != null && tradingHouse.hasTradingVillager();
    }

    private boolean hasProfession() {
        TradingHouseBlockEntity tradingHouse = this.getTradingHouse();
        return tradingHouse != null && tradingHouse.hasProfession();
    }

    private boolean hasWanderingTrader() {
        TradingHouseBlockEntity tradingHouse = this.getTradingHouse();
        return tradingHouse != null && tradingHouse.hasWanderingTrader();
    }

    private boolean canResetTrades() {
        // Hidden for wandering traders. Otherwise it depends only on menu data slot 5 being zero,
        // and mouseClicked uses the same test before sending id 800.
        return !this.hasWanderingTrader() && this.menu.getData(5) == 0;
    }

    private void renderScroller(GuiGraphics guiGraphics, MerchantOffers offers) {
        // One step per possible offset plus one. With 10 offers steps is 4 (offsets 0 to 3); with
        // seven or fewer offers steps is at most 1 and the scroller is shown disabled.
        int steps = offers.size() + 1 - VISIBLE_TRADES;
        if (steps > 1) {
            // Integer math for the knob position on a 139-pixel track with a 27-pixel knob. For 4
            // steps: range = 139 - (27 + 104) = 8 and stepSize = 1 + 2 + 34 = 37, giving y 0, 37,
            // 74. The last offset is pinned to 113 = 139 - 27 + 1 regardless of rounding.
            int range = 139 - (27 + (steps - 1) * 139 / steps);
            int stepSize = 1 + range / steps + 139 / steps;
            int scrollY = Math.min(113, this.scrollOffset * stepSize);
            if (this.scrollOffset == steps - 1) {
                scrollY = 113;
            }

            guiGraphics.blitSprite(SCROLLER, this.leftPos + 94, this.topPos + TRADE_LIST_Y + scrollY, 0, 6, 27);
        } else {
            guiGraphics.blitSprite(SCROLLER_DISABLED, this.leftPos + 94, this.topPos + TRADE_LIST_Y, 0, 6, 27);
        }
    }

    /**
     * A new empty list stands in when there is no block entity or client level, so all callers see
     * zero offers instead of handling null.
     */
    private MerchantOffers getOffers() {
        TradingHouseBlockEntity tradingHouse = this.getTradingHouse();
        if (tradingHouse == null || this.minecraft == null || this.minecraft.level == null) {
            return new MerchantOffers();
        }
        return tradingHouse.getOffers(this.minecraft.level);
    }

    private TradingHouseBlockEntity getTradingHouse() {
        // Null when the menu's container is not a trading house block entity. Every caller checks
        // for null or goes through getOffers.
        if (this.menu.getTradingContainer() instanceof TradingHouseBlockEntity tradingHouse) {
            return tradingHouse;
        }
        return null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Tabs take the click first, then the scroller, the reset button, the trade rows, and
        // finally the inherited slot handling.
        if (RemoteHouseTabs.mouseClicked(mouseX, mouseY, button, this.leftPos, this.topPos)) {
            return true;
        }

        if (button == 0) {
            this.draggingScroller = false;
            MerchantOffers offers = this.getOffers();
            // The scroller only grabs when there is something to scroll. Its hit strip is x 94 to
            // 100 and y from the top of the list to 158, with open bounds on three sides.
            if (offers.size() > VISIBLE_TRADES
                    && mouseX > this.leftPos + 94
                    && mouseX < this.leftPos + 100
                    && mouseY > this.topPos + TRADE_LIST_Y
                    && mouseY <= this.topPos + 158) {
                this.draggingScroller = true;
                return true;
            }

            // Button ids: 800 resets the trades, 900 + trade index targets a single trade
            if (this.canResetTrades() && this.inside(mouseX, mouseY, 110, 39, 18, 18)) {
                this.clickButton(800);
                return true;
            }

            // Clicks on the empty part of a short list return -1 here and fall through to
            // super.mouseClicked.
            int tradeIndex = this.tradeIndexAt(mouseX, mouseY);
            if (tradeIndex >= 0) {
                this.clickButton(900 + tradeIndex);
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        MerchantOffers offers = this.getOffers();
        // Maps the pointer so the knob centre follows it. The usable travel is 139 - 27 = 112
        // pixels, offset by half the knob (13.5). With 10 offers (maxOffset 3), a pointer at top +
        // 69.5 gives ratio 0.5, and 0.5 × 3 + 0.5 rounds to offset 2.
        if (this.draggingScroller && offers.size() > VISIBLE_TRADES) {
            int top = this.topPos + TRADE_LIST_Y;
            int bottom = top + 139;
            int maxOffset = offers.size() - VISIBLE_TRADES;
            float ratio = ((float) mouseY - top - 13.5F) / (bottom - top - 27.0F);
            this.scrollOffset = Mth.clamp((int) (ratio * maxOffset + 0.5F), 0, maxOffset);
            return true;
        }

        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double delta) {
        MerchantOffers offers = this.getOffers();
        int maxOffset = Math.max(0, offers.size() - VISIBLE_TRADES);
        if (maxOffset > 0) {
            // Positive delta, a wheel turn away from the user, lowers the offset and moves up the
            // list. The cast truncates, and the clamp keeps the result within 0 to maxOffset.
            this.scrollOffset = Mth.clamp((int) (this.scrollOffset - delta), 0, maxOffset);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, deltaX, delta);
    }

    /**
     * Returns the absolute offer index under the pointer, or -1 outside the seven-row box or past
     * the last offer. For scrollOffset 2 and local y 60, the row is (60 - 18) / 20 = 2, so the
     * index is 4.
     */
    private int tradeIndexAt(double mouseX, double mouseY) {
        int localX = (int) mouseX - this.leftPos;
        int localY = (int) mouseY - this.topPos;
        if (localX < TRADE_LIST_X
                || localX >= TRADE_LIST_X + TRADE_LIST_WIDTH
                || localY < TRADE_LIST_Y
                || localY >= TRADE_LIST_Y + TRADE_ROW_HEIGHT * VISIBLE_TRADES) {
            return -1;
        }

        int index = this.scrollOffset + (localY - TRADE_LIST_Y) / TRADE_ROW_HEIGHT;
        return index < this.getOffers().size() ? index : -1;
    }

    private boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        int left = this.leftPos + x;
        int top = this.topPos + y;
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }

    /**
     * The click sound plays even when there is no game mode. The id itself reaches the server
     * through handleInventoryButtonClick, which sends it with this menu's container id.
     */
    private void clickButton(int id) {
        HouseButtonSounds.playClick(this.minecraft);
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }
}
