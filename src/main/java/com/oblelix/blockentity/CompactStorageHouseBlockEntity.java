/*
 * Moves buffered items into a network of compact blocks connected to this house. The server tick
 * rescans the network by breadth-first search from the house's six neighbours, capped at
 * MAX_LINKED_BLOCKS. While a villager is present, each tick drains the eight buffer slots into
 * those blocks: plain stacks are inserted directly, and registered compact boxes have their stored
 * amount transferred and deducted. A single synced data value reports either the link count or,
 * when a neighbouring cartography house in distribute mode targets this house, the count set
 * through setMultiOutputTargetCount.
 */
package com.oblelix.blockentity;

import com.oblelix.item.CompactBoxItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CompactStorageHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int BUFFER_SLOT_START = 1;

    public static final int BUFFER_SLOT_COUNT = 8;

    public static final int BUFFER_SLOT = BUFFER_SLOT_START;

    /**
     * SLOT_COUNT equals BUFFER_SLOT_START + BUFFER_SLOT_COUNT, so the buffer spans slots 1 to 8.
     */
    public static final int SLOT_COUNT = 9;

    public static final int DATA_COUNT = 1;
    public static final int MAX_LINKED_BLOCKS = 64;

    private static final int RESCAN_INTERVAL = 20;
    private static final String LINKED_COUNT_TAG = "LinkedCompactBlockCount";

    /**
     * Filled in breadth-first order, nearest blocks first, which is also the order inserts try
     * them.
     */
    private final List<BlockPos> linkedBlocks = new ArrayList<>();

    private int scanCooldown;
    /**
     * Saved and loaded so the menu has a value before the first scan after loading.
     */
    private int linkedCount;
    /**
     * Kept between 0 and MAX_LINKED_BLOCKS by setMultiOutputTargetCount.
     */
    private int multiOutputTargetCount;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            // When fed by a distributing multi house, show its target count instead of the local link count.
            return switch (index) {
                case 0 -> isLinkedToDistributionMulti() ? multiOutputTargetCount : linkedCount;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Only index 0 is writable, and it always lands in linkedCount, whichever value get
            // reports.
            if (index == 0) linkedCount = value;
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public CompactStorageHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COMPACT_STORAGE_HOUSE.get(), MachineHouseType.COMPACT_STORAGE, pos, state, SLOT_COUNT);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CompactStorageHouseBlockEntity house) {
        // Scanning and transfers run only on the server.
        if (level.isClientSide) return;

        // The check uses the value from before the decrement: after a rescan sets 20, ticks see 20
        // down to 1 and skip, and the 21st tick sees 0 and rescans, so scans happen every 21
        // ticks.
        if (house.scanCooldown-- <= 0) {
            house.refreshLinkedBlocks();
            house.scanCooldown = RESCAN_INTERVAL;
        }

        if (house.hasVillager()) house.processCompactBlockBuffer();
    }

    // Breadth-first search for connected compact blocks starting next to this house.
    private void refreshLinkedBlocks() {
        if (level == null) return;
        linkedBlocks.clear();

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        // Only neighbours are seeded, so the house's own position is never added as a link.
        for (Direction direction : Direction.values()) queue.add(worldPosition.relative(direction));

        // The search stops at 64 links even if queued positions remain.
        while (!queue.isEmpty() && linkedBlocks.size() < MAX_LINKED_BLOCKS) {
            BlockPos pos = queue.removeFirst().immutable();
            // The visited set stops positions reached along several paths from being counted
            // twice, and positions in unloaded chunks are skipped without being loaded.
            if (!visited.add(pos) || !level.hasChunkAt(pos)) continue;
            if (!level.getBlockState(pos).is(ModBlocks.COMPACT_BLOCK.get())) continue;
            linkedBlocks.add(pos);
            // Only compact blocks expand the search, so a link must touch the house through a
            // contiguous run of compact blocks.
            for (Direction direction : Direction.values()) queue.addLast(pos.relative(direction));
        }
        linkedCount = linkedBlocks.size();
    }

    private void processCompactBlockBuffer() {
        boolean changed = false;
        for (int slot = BUFFER_SLOT_START; slot < SLOT_COUNT; slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) continue;
            // The store call runs for every non-empty slot, and changed becomes true if any of
            // them moved items.
            changed |= stack.getItem() instanceof CompactBoxItem
                ? storeCompactBoxContents(stack)
                : storeRegularItem(stack);
        }
        if (changed) setChanged();
    }

    private boolean storeRegularItem(ItemStack stack) {
        int originalCount = stack.getCount();
        for (BlockPos pos : linkedBlocks) {
            if (stack.isEmpty()) break;
            if (level.getBlockEntity(pos) instanceof CompactBlockBlockEntity compact) compact.insert(stack);
        }
        // Progress is detected only by a change in the stack's count across the inserts.
        return stack.getCount() != originalCount;
    }

    private boolean storeCompactBoxContents(ItemStack box) {
        // Boxes that are not registered are left in the buffer untouched.
        if (!CompactBoxItem.isRegistered(box)) return false;
        long original = CompactBoxItem.getStoredCount(box);
        ItemStack stored = CompactBoxItem.getStoredItem(box);
        long remaining = original;

        for (BlockPos pos : linkedBlocks) {
            if (remaining <= 0L) break;
            if (level.getBlockEntity(pos) instanceof CompactBlockBlockEntity compact) {
                // Each block's accepted amount is subtracted; if the first block takes 64 of 100
                // and the second takes 36, remaining reaches 0 and 100 is deducted from the box.
                remaining -= compact.insertAmount(stored, remaining);
            }
        }

        long moved = original - remaining;
        if (moved > 0L) CompactBoxItem.addStoredCount(box, -moved);
        return moved > 0L;
    }

    public ContainerData getData() {
        return data;
    }

    public void setMultiOutputTargetCount(int count) {
        multiOutputTargetCount = Math.max(0, Math.min(MAX_LINKED_BLOCKS, count));
    }

    private boolean isLinkedToDistributionMulti() {
        if (level == null) return false;
        for (Direction direction : Direction.values()) {
            // The neighbour must be in distribute mode and have this exact position as its linked
            // target.
            if (level.getBlockEntity(worldPosition.relative(direction)) instanceof CartographyHouseBlockEntity multi
                && multi.getMode() == MultiHouseMode.DISTRIBUTE
                && worldPosition.equals(multi.getLinkedTarget())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Automation reaches only the buffer slots, and only with non-empty stacks.
        return slot >= BUFFER_SLOT_START && slot < SLOT_COUNT && !stack.isEmpty();
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
        return slot >= BUFFER_SLOT_START && slot < SLOT_COUNT;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == VILLAGER_SLOT
            ? isValidVillagerSlotStack(stack)
            : slot >= BUFFER_SLOT_START && slot < SLOT_COUNT && !stack.isEmpty();
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt(LINKED_COUNT_TAG, linkedCount);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        linkedCount = Math.max(0, tag.getInt(LINKED_COUNT_TAG));
        // A zero cooldown makes the first tick after loading rescan the network.
        scanCooldown = 0;
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return MachineHouseMenu.compactStorage(id, inventory, this, worldPosition);
    }
}
