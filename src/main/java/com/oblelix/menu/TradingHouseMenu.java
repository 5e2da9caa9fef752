/*
 * A menu for a trading house block entity with a villager slot, a profession-block slot, a row of
 * inputs, a row of outputs and the 36 player slots. The client builds it from a position and an
 * optional remote flag, then looks up the block entity there for its container and synced data.
 * Integer 0 of that data is a bitmask of enabled trades. Button clicks reroll or toggle trades on
 * the block entity. Whether the menu stays open depends on the remote flag.
 */
package com.oblelix.menu;

import com.oblelix.blockentity.TradingHouseBlockEntity;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

public class TradingHouseMenu extends AbstractContainerMenu implements RemoteHouseMenu {
    /**
     * Top-left of the player inventory grid in screen pixels; slots are 18 px apart.
     */
    private static final int PLAYER_INV_X = 108;
    private static final int PLAYER_INV_Y = 84;

    private final Container container;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final BlockPos blockPos;
    /**
     * Not final because it is set after construction, either by the private constructor or by
     * setRemoteHouseLinker. Defaults to false, which means the normal reach check.
     */
    private boolean remoteHouseLinker;

    /**
     * The position is read before the optional remote flag; a buffer without the flag opens a
     * normal, non-remote menu.
     */
    public TradingHouseMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        this(containerId, inventory, buf.readBlockPos(), RemoteHouseMenu.readRemoteFlag(buf));
    }

    private TradingHouseMenu(int containerId, Inventory inventory, BlockPos pos, boolean remote) {
        this(containerId, inventory, pos);
        this.remoteHouseLinker = remote;
    }

    private TradingHouseMenu(int containerId, Inventory inventory, BlockPos pos) {
        this(containerId, inventory, getContainer(inventory, pos), getData(inventory, pos), pos);
    }

    /**
     * When no trading house is at pos, falls back to an empty container of SLOT_COUNT, so the size
     * check passes and slot indices stay valid.
     */
    private static Container getContainer(Inventory inventory, BlockPos pos) {
        if (inventory.player.level().getBlockEntity(pos) instanceof TradingHouseBlockEntity tradingHouse) {
            return tradingHouse;
        }
        return new SimpleContainer(TradingHouseBlockEntity.SLOT_COUNT);
    }

    /**
     * Fallback of six zeroed values, so data slots can still be registered without a block entity.
     */
    private static ContainerData getData(Inventory inventory, BlockPos pos) {
        if (inventory.player.level().getBlockEntity(pos) instanceof TradingHouseBlockEntity tradingHouse) {
            return tradingHouse.getData();
        }
        return new SimpleContainerData(6);
    }

    public TradingHouseMenu(int containerId, Inventory inventory, Container container, ContainerData data, BlockPos pos) {
        super(ModMenus.TRADING_HOUSE.get(), containerId);
        this.container = container;
        this.data = data;
        this.access = ContainerLevelAccess.create(inventory.player.level(), pos);
        this.blockPos = pos;

        // Vanilla throws if the container has fewer than SLOT_COUNT slots.
        checkContainerSize(container, TradingHouseBlockEntity.SLOT_COUNT);
        addDataSlots(data);
        // Paired with stopOpen in removed.
        container.startOpen(inventory.player);

        addTradingSlots(container);
        addPlayerInventory(inventory);
    }

    /**
     * Menu index 0 is the villager, 1 the profession block, then the inputs and outputs in
     * container order. quickMoveStack uses container slot numbers as menu indices, so this order
     * has to keep the two equal. For example, input i=2 sits at x=162+36=198.
     */
    private void addTradingSlots(Container container) {
        addSlot(new VillagerSlot(container, 0, 135, 28));
        addSlot(new ProfessionBlockSlot(container, 1, 135, 52));

        for (int i = 0; i < TradingHouseBlockEntity.INPUT_SLOT_COUNT; i++) {
            addSlot(new Slot(container, TradingHouseBlockEntity.INPUT_SLOT_START + i, 162 + i * 18, 28));
        }

        for (int i = 0; i < TradingHouseBlockEntity.OUTPUT_SLOT_COUNT; i++) {
            addSlot(new OutputSlot(container, TradingHouseBlockEntity.OUTPUT_SLOT_START + i, 162 + i * 18, 52));
        }
    }

    /**
     * Main inventory uses indices 9–35 and the hotbar 0–8. For example, row 1, col 0 is index 18
     * at y=84+18=102. The hotbar sits 4 px below the third row.
     */
    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, PLAYER_INV_X + col * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, PLAYER_INV_X + col * 18, PLAYER_INV_Y + 3 * 18 + 4));
        }
    }

    public Container getTradingContainer() {
        return container;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    /**
     * An index beyond the data count returns 0 instead of throwing.
     */
    public int getData(int index) {
        return index < data.getCount() ? data.get(index) : 0;
    }

    /**
     * Tests one bit of data value 0. For example, 5 (binary 101) enables trades 0 and 2. Negative
     * or too-large indices are false.
     */
    public boolean isTradeEnabled(int index) {
        return index >= 0 && index < TradingHouseBlockEntity.MAX_TRADE_BUTTONS && (getData(0) & (1 << index)) != 0;
    }

    /**
     * Works only when the container is the real block entity; the client-side SimpleContainer
     * fallback always returns false.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (container instanceof TradingHouseBlockEntity tradingHouse) {
            // Rerolling is refused while a wandering trader is present or any trade has been used.
            if (id == TradingHouseBlockEntity.RESET_TRADES_BUTTON) {
                if (tradingHouse.hasWanderingTrader() || tradingHouse.hasExperiencedTrade()) {
                    return false;
                }
                tradingHouse.rerollTrades();
                return true;
            }
            // The button id is offset from TOGGLE_TRADE_BUTTON_START, so START+3 toggles trade 3.
            if (id >= TradingHouseBlockEntity.TOGGLE_TRADE_BUTTON_START
                    && id < TradingHouseBlockEntity.TOGGLE_TRADE_BUTTON_START + TradingHouseBlockEntity.MAX_TRADE_BUTTONS) {
                tradingHouse.toggleTrade(id - TradingHouseBlockEntity.TOGGLE_TRADE_BUTTON_START);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        // Remote menus stay open while the block is loaded. Otherwise the vanilla check requires
        // the trading house block at the position and the player within reach.
        if (remoteHouseLinker) {
            return RemoteHouseMenu.isRemoteTargetLoaded(container);
        }
        return stillValid(access, player, ModBlocks.TRADING_HOUSE.get());
    }

    @Override
    public void setRemoteHouseLinker(boolean remoteHouseLinker) {
        this.remoteHouseLinker = remoteHouseLinker;
    }

    @Override
    public boolean isRemoteHouseLinker() {
        return remoteHouseLinker;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }

    /**
     * Shift-click routing. Container slots go to the player inventory. Packed villagers go to slot
     * 0. Valid profession blocks go to slot 1, unless slot 0 holds a wandering trader. Everything
     * else goes to the input range. Returning the copy tells the caller something moved; EMPTY
     * stops the move.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        int containerSize = TradingHouseBlockEntity.SLOT_COUNT;

        if (index < containerSize) {
            // Reverse fill starts at the last menu slot, which is the hotbar's end.
            if (!this.moveItemStackTo(stack, containerSize, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.getItem() instanceof PackedVillagerItem) {
            // moveItemStackTo respects VillagerSlot's mayPlace and its limit of one.
            if (!this.moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!TradingHouseBlockEntity.isWanderingTraderStack(container.getItem(0))
                && stack.getItem() instanceof BlockItem
                && TradingHouseBlockEntity.isValidProfessionBlockStack(stack)) {
            if (!this.moveItemStackTo(stack, 1, 2, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, TradingHouseBlockEntity.INPUT_SLOT_START,
                TradingHouseBlockEntity.OUTPUT_SLOT_START, false)) {
            return ItemStack.EMPTY;
        }

        // Clears a fully moved source; otherwise it marks the partial change.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    /**
     * Holds one stack of a valid trading villager, capped at a single item.
     */
    private static class VillagerSlot extends Slot {
        VillagerSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return TradingHouseBlockEntity.isValidTradingVillagerStack(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Same test as the quickMoveStack branch: it refuses any block while slot 0 holds a wandering
     * trader. It holds a single item.
     */
    private static class ProfessionBlockSlot extends Slot {
        ProfessionBlockSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !TradingHouseBlockEntity.isWanderingTraderStack(container.getItem(0))
                    && stack.getItem() instanceof BlockItem
                    && TradingHouseBlockEntity.isValidProfessionBlockStack(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Take-only; players cannot insert results.
     */
    private static class OutputSlot extends Slot {
        OutputSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }
}
