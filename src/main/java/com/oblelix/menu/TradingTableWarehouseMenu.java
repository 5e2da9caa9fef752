/*
 * The warehouse view of a trading table. Menu slots 0–1 are hidden copies of table slots 0–1,
 * followed by eight operation slots and then the 36 player slots. Each menu also keeps its own
 * request list. For each operation slot index it stores a one-item template and a long count,
 * sized by adjustRequest within warehouse stock and free slot capacity. executeWarehouseWork
 * passes the operation slots, requests and counts to the table and clears the requests when it
 * succeeds. While the table reports work in progress, operation slots are locked and shift-click
 * does nothing.
 */
package com.oblelix.menu;

import com.oblelix.blockentity.TradingTableBlockEntity;
import com.oblelix.registry.ModMenus;
import com.oblelix.util.WarehouseContents;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class TradingTableWarehouseMenu extends AbstractContainerMenu {
    public static final int OPERATION_SLOT_COUNT = 8;
    private static final int HIDDEN_TABLE_SLOTS = 2;
    /**
     * The hidden slots take menu indices 0 and 1, so operation slots occupy indices 2–9.
     */
    private static final int OPERATION_SLOT_START = HIDDEN_TABLE_SLOTS;

    private final Container table;
    private final BlockPos tablePos;
    private final Container operationSlots;
    /**
     * Parallel to requestCounts and to operationSlots by index. Each entry is a one-item template,
     * and rebuildRequests caps each count at one max stack.
     */
    private final ItemStack[] requests = new ItemStack[OPERATION_SLOT_COUNT];
    private final long[] requestCounts = new long[OPERATION_SLOT_COUNT];

    public TradingTableWarehouseMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        this(containerId, inventory, buf.readBlockPos());
    }

    public TradingTableWarehouseMenu(int containerId, Inventory inventory, TradingTableBlockEntity table, BlockPos pos) {
        this(containerId, inventory, (Container) table, pos);
    }

    /**
     * Without a table at pos, it falls back to a two-slot container that fills the hidden slots.
     */
    private TradingTableWarehouseMenu(int containerId, Inventory inventory, BlockPos pos) {
        this(containerId,
                inventory,
                inventory.player.level().getBlockEntity(pos) instanceof TradingTableBlockEntity table
                        ? (Container) table
                        : (Container) new SimpleContainer(HIDDEN_TABLE_SLOTS),
                pos);
    }

    private TradingTableWarehouseMenu(int containerId, Inventory inventory, Container table, BlockPos pos) {
        super(ModMenus.TRADING_TABLE_WAREHOUSE.get(), containerId);
        this.table = table;
        this.tablePos = pos;
        // Uses the table's own operation container when present, so items placed here belong to
        // the table.
        this.operationSlots = table instanceof TradingTableBlockEntity trader
                ? trader.getWarehouseOperationSlots()
                : new SimpleContainer(OPERATION_SLOT_COUNT);
        // New arrays hold nulls, and every request check calls isEmpty, so they must be filled
        // before use.
        Arrays.fill(requests, ItemStack.EMPTY);

        // Placed far off-screen so they are never drawn or clicked, yet table slots 0 and 1 still
        // sync through the menu.
        addSlot(new HiddenSlot(table, 0));
        addSlot(new HiddenSlot(table, 1));
        for (int i = 0; i < OPERATION_SLOT_COUNT; i++) {
            // For example, slot i=7 sits at x=199+126=325.
            addSlot(new OperationSlot(operationSlots, i, 199 + i * 18, 88));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 190 + col * 18, 116 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 190 + col * 18, 174));
        }
    }

    public TradingTableBlockEntity getTable() {
        return table instanceof TradingTableBlockEntity trader ? trader : null;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // While the warehouse is working, nothing moves by shift-click.
        if (getTable() != null && getTable().isWarehouseWorking()) {
            return ItemStack.EMPTY;
        }

        // An operation slot moves to the player inventory, filling from the hotbar's end.
        if (index >= OPERATION_SLOT_START && index < OPERATION_SLOT_START + OPERATION_SLOT_COUNT) {
            Slot source = slots.get(index);
            if (!source.hasItem()) {
                return ItemStack.EMPTY;
            }
            ItemStack original = source.getItem().copy();
            if (moveItemStackTo(source.getItem(), OPERATION_SLOT_START + OPERATION_SLOT_COUNT, slots.size(), true)) {
                source.setChanged();
                return original;
            }
            return ItemStack.EMPTY;
        }

        // A player slot moves into the operation slots. The exception is a valid villager while
        // table slot 0 is empty; that case falls through to the next branch.
        if (index >= OPERATION_SLOT_START + OPERATION_SLOT_COUNT && index < slots.size()
                && !(table.getItem(0).isEmpty() && TradingTableBlockEntity.isValidTradingVillagerStack(slots.get(index).getItem()))) {
            Slot source = slots.get(index);
            if (!source.hasItem()) {
                return ItemStack.EMPTY;
            }
            ItemStack original = source.getItem().copy();
            if (moveItemStackTo(source.getItem(), OPERATION_SLOT_START, OPERATION_SLOT_START + OPERATION_SLOT_COUNT, false)) {
                source.setChanged();
                return original;
            }
            return ItemStack.EMPTY;
        }

        // Operation indices are already handled above, so this branch only places one villager
        // from a player slot. The hidden slot refuses placement, so it writes table slot 0
        // directly and broadcasts.
        if (index >= OPERATION_SLOT_START && index < slots.size() && table.getItem(0).isEmpty()) {
            Slot source = slots.get(index);
            if (!source.hasItem() || !TradingTableBlockEntity.isValidTradingVillagerStack(source.getItem())) {
                return ItemStack.EMPTY;
            }
            ItemStack original = source.getItem().copy();
            ItemStack inserted = source.remove(1);
            table.setItem(0, inserted);
            source.setChanged();
            broadcastChanges();
            return original;
        }

        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 squared, so the player must be within 8 blocks of the table center.
        return player.distanceToSqr(tablePos.getCenter()) <= 64.0D;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
    }

    /**
     * Out-of-range indices give EMPTY; OperationSlot relies on this for its slot number.
     */
    public ItemStack getRequestStack(int index) {
        return index >= 0 && index < requests.length ? requests[index] : ItemStack.EMPTY;
    }

    public long getRequestCount(int index) {
        return index >= 0 && index < requestCounts.length ? requestCounts[index] : 0L;
    }

    /**
     * Capped by the warehouse stock of this item from maxRequestCount.
     */
    public void adjustRequest(ItemStack stack, long delta) {
        adjustRequest(stack, delta, maxRequestCount(stack));
    }

    /**
     * Worked example with max stack 64, current 10, delta +100, available 500 and three usable
     * slots. Capacity is 192, so next = min(192, 110) = 110, which rebuilds as 64 + 46. A delta
     * that would go below zero clamps to 0, which drops the item's requests.
     */
    public void adjustRequest(ItemStack stack, long delta, long availableCount) {
        if (stack.isEmpty() || delta == 0L) {
            return;
        }
        long current = totalRequestCount(stack);
        long capacity = requestCapacity(stack);
        long maxCount = Math.min(Math.max(0L, availableCount), capacity);
        long next = Math.min(maxCount, Math.max(0L, current + delta));
        rebuildRequests(stack, next);
        broadcastChanges();
    }

    public void clearRequests() {
        Arrays.fill(requests, ItemStack.EMPTY);
        Arrays.fill(requestCounts, 0L);
        broadcastChanges();
    }

    /**
     * Without a real table nothing happens and it returns false. Requests persist if the work
     * fails.
     */
    public boolean executeWarehouseWork(Player player) {
        if (!(table instanceof TradingTableBlockEntity trader)) {
            return false;
        }
        boolean worked = trader.performWarehouseWork(operationSlots, requests, requestCounts, player);
        if (worked) {
            clearRequests();
            broadcastChanges();
        }
        return worked;
    }

    /**
     * Sums counts across every slot holding the same item and components.
     */
    private long totalRequestCount(ItemStack stack) {
        long count = 0L;
        for (int i = 0; i < requests.length; i++) {
            if (!requests[i].isEmpty() && ItemStack.isSameItemSameComponents(requests[i], stack)) {
                count += requestCounts[i];
            }
        }
        return count;
    }

    /**
     * Each slot whose operation slot is empty adds one max stack if it has no request or already
     * requests this item.
     */
    private long requestCapacity(ItemStack stack) {
        long capacity = 0L;
        for (int i = 0; i < requests.length; i++) {
            if (!operationSlots.getItem(i).isEmpty()) {
                continue;
            }
            if (requests[i].isEmpty() || ItemStack.isSameItemSameComponents(requests[i], stack)) {
                capacity += stack.getMaxStackSize();
            }
        }
        return capacity;
    }

    /**
     * Removes every entry for this item, then refills free slots in index order. The item's
     * requests may therefore move to lower slots.
     */
    private void rebuildRequests(ItemStack stack, long target) {
        for (int i = 0; i < requests.length; i++) {
            if (!requests[i].isEmpty() && ItemStack.isSameItemSameComponents(requests[i], stack)) {
                requests[i] = ItemStack.EMPTY;
                requestCounts[i] = 0L;
            }
        }
        long remaining = target;
        for (int i = 0; i < requests.length && remaining > 0L; i++) {
            if (!operationSlots.getItem(i).isEmpty() || !requests[i].isEmpty()) {
                continue;
            }
            long count = Math.min(remaining, stack.getMaxStackSize());
            requests[i] = stack.copyWithCount(1);
            requestCounts[i] = count;
            remaining -= count;
        }
    }

    /**
     * Without a table, the limit is one max stack. Otherwise it is the warehouse count for the
     * same item and components, or 0 if absent, which only allows lowering.
     */
    private long maxRequestCount(ItemStack stack) {
        TradingTableBlockEntity trader = getTable();
        if (trader == null) {
            return stack.getMaxStackSize();
        }
        for (WarehouseContents.ItemEntry entry : trader.getWarehouseItems()) {
            if (ItemStack.isSameItemSameComponents(entry.stack(), stack)) {
                return entry.count();
            }
        }
        return 0L;
    }

    /**
     * An inner class so it can reach getTable and the request arrays. It refuses placement into a
     * slot reserved by a request, and blocks both placing and taking while the warehouse works.
     */
    private final class OperationSlot extends Slot {
        private OperationSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !(getTable() != null && getTable().isWarehouseWorking())
                    && getRequestStack(getContainerSlot()).isEmpty();
        }

        @Override
        public boolean mayPickup(Player player) {
            return !(getTable() != null && getTable().isWarehouseWorking());
        }
    }

    /**
     * Refuses all placement and pickup, so hidden table slots change only through code such as
     * quickMoveStack.
     */
    private static final class HiddenSlot extends Slot {
        private HiddenSlot(Container container, int slot) {
            super(container, slot, -10000, -10000);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }
}
