/*
 * Pulls dropped item entities from a box around its position into a run of collection slots,
 * filtered by an item-memory item kept in slot 19. The static tick works out the open state every
 * call (a villager is present, there is no redstone signal and the collection is not full), copies
 * it into the block's OPEN property, and only while open counts toward a pass every WORK_INTERVAL
 * calls. The active collection range grows from 10 to 18 slots while a neighbouring cartography
 * house in collection mode targets this position. The radii and the open flag reach the menu
 * through ContainerData and are saved with a layout version, so older saves can move the memory
 * item out of slot 11.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.item.ItemMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class CollectionHouseBlockEntity extends AbstractMachineHouseBlockEntity {

    /**
     * Collection slots run from 1 up to 10 when unlinked or up to 18 when linked, and slot 19
     * holds the memory item, so SLOT_COUNT 20 covers slots 0 through 19; slot 0 is outside every
     * range this class uses.
     */
    public static final int COLLECTION_SLOT_START = 1;
    public static final int SINGLE_COLLECTION_SLOT_COUNT = 10;
    public static final int COLLECTION_SLOT_COUNT = 18;
    public static final int MEMORY_SLOT = 19;
    public static final int SLOT_COUNT = 20;
    /**
     * In the old layout the memory item sat right after the ten collection slots (1 + 10 = 11),
     * and that slot now lies inside the linked 18-slot range.
     */
    private static final int LEGACY_MEMORY_SLOT = 11;

    /**
     * Number of tick calls that must pass between two collection passes.
     */
    private static final int WORK_INTERVAL = 100;

    private int horizontalRadius = 1;
    /**
     * The default 0 keeps the search box to the block's own vertical layer.
     */
    private int verticalRadius;
    /**
     * Counts tick calls toward WORK_INTERVAL; it is not saved, so it starts again from 0 after a
     * load.
     */
    private int interval;
    private boolean open = true;

    /**
     * Index 0 is the horizontal radius, 1 the vertical radius and 2 the open flag as 0 or 1.
     * Values written through set are clamped, so a horizontal value of 9 is stored as 5 and a
     * vertical value of -2 is stored as 0.
     */
    private final ContainerData data = new ContainerData() {

        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> horizontalRadius;
                case 1 -> verticalRadius;
                case 2 -> open ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> horizontalRadius = clamp(value, 1, 5);
                case 1 -> verticalRadius = clamp(value, 0, 5);
                case 2 -> open = value != 0;
                default -> {}
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public CollectionHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COLLECTION_HOUSE.get(), MachineHouseType.COLLECTION, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CollectionHouseBlockEntity blockEntity) {
        boolean shouldOpen = blockEntity.hasVillager()
                && !level.hasNeighborSignal(pos)
                && !blockEntity.isCollectionFull();
        blockEntity.setOpenState(level, state, shouldOpen);

        // While closed, the short-circuit skips the increment, so the counter keeps its progress
        // and resumes from there when the block reopens.
        if (!shouldOpen || ++blockEntity.interval < WORK_INTERVAL) {
            return;
        }

        blockEntity.interval = 0;
        // The box starts as the single block cube and is grown on each side, so a horizontal
        // radius of 1 and a vertical radius of 0 give a 3x1x3 area.
        AABB area = new AABB(pos).inflate(blockEntity.horizontalRadius, blockEntity.verticalRadius, blockEntity.horizontalRadius);
        blockEntity.collectItemsInArea(level, area);
    }

    private void setOpenState(Level level, BlockState state, boolean shouldOpen) {
        // Both the field and the block-state property are compared, because either can differ from
        // the other. Returning early avoids calling setBlock with UPDATE_ALL on every tick.
        if (open == shouldOpen && state.getValue(MachineHouseBlock.OPEN) == shouldOpen) {
            return;
        }

        open = shouldOpen;
        level.setBlock(worldPosition, state.setValue(MachineHouseBlock.OPEN, shouldOpen), Block.UPDATE_ALL);
        setChanged();
    }

    /**
     * The open conditions are checked again because this method is public and can be called
     * outside tick. It returns true only if at least one entity's stack count changed.
     */
    public boolean collectItemsInArea(Level level, AABB area) {
        if (!hasVillager() || level.hasNeighborSignal(worldPosition) || isCollectionFull()) {
            return false;
        }

        boolean changed = false;
        List<ItemEntity> items = level.getEntitiesOfClass(
                ItemEntity.class,
                area,
                item -> item.isAlive()
                        && !item.getItem().isEmpty()
                        && isAllowedByItemMemory(item.getItem())
        );

        for (ItemEntity itemEntity : items) {
            ItemStack before = itemEntity.getItem().copy();
            // A copy is inserted so that insertCollected can shrink it freely. The entity is then
            // either discarded or given the leftover through setItem.
            ItemStack remaining = insertCollected(itemEntity.getItem().copy());
            if (remaining.isEmpty()) {
                itemEntity.discard();
            } else {
                itemEntity.setItem(remaining);
            }
            changed |= remaining.getCount() != before.getCount();

            // Stops early once every active slot is full, since the entities that remain could not
            // be stored.
            if (isCollectionFull()) {
                break;
            }
        }

        return changed;
    }

    /**
     * Fills the active slots in index order. An empty slot takes up to one max stack, and a slot
     * holding the same item and components is topped up. The argument is shrunk in place and
     * returned; for example, 100 cobblestone into empty slots gives slot 1 64 and slot 2 36, and
     * an empty stack is returned.
     */
    public ItemStack insertCollected(ItemStack stack) {
        int before = stack.getCount();
        int end = COLLECTION_SLOT_START + activeCollectionSlotCount();

        for (int i = COLLECTION_SLOT_START; i < end && !stack.isEmpty(); i++) {
            ItemStack existing = items.get(i);
            if (existing.isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.copyWithCount(move));
                stack.shrink(move);
            } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                int move = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(move);
                stack.shrink(move);
            }
        }

        if (stack.getCount() != before) {
            setChanged();
        }

        return stack;
    }

    /**
     * Full only when every active slot holds a maxed stack. A single empty or partial slot, even
     * one holding a different item, makes this false.
     */
    public boolean isCollectionFull() {
        int end = COLLECTION_SLOT_START + activeCollectionSlotCount();
        for (int i = COLLECTION_SLOT_START; i < end; i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty() || stack.getCount() < stack.getMaxStackSize()) {
                return false;
            }
        }
        return true;
    }

    public void setSlider(int slider, int value) {
        data.set(slider, value);
        setChanged();
    }

    /**
     * Automation may only take from the active collection slots, so the memory item and any slot
     * beyond the active range stay in place.
     */
    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
        return slot >= COLLECTION_SLOT_START && slot < COLLECTION_SLOT_START + activeCollectionSlotCount();
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        return slot == MEMORY_SLOT && stack.is(ModItems.ITEM_MEMORY.get());
    }

    /**
     * With no memory item, or a memory item that stores nothing, every item is allowed. Otherwise
     * a whitelist allows only matched items and a blacklist allows only unmatched ones, which is
     * what the equality on the last line expresses.
     */
    private boolean isAllowedByItemMemory(ItemStack stack) {
        ItemStack memory = items.get(MEMORY_SLOT);
        if (!memory.is(ModItems.ITEM_MEMORY.get()) || ItemMemoryItem.getStoredItemCount(memory) <= 0) {
            return true;
        }

        // Without a level there is no registry access, so the overload without it is used.
        List<ItemStack> storedItems = level == null
                ? ItemMemoryItem.getStoredItems(memory)
                : ItemMemoryItem.getStoredItems(memory, level.registryAccess());
        boolean matched = storedItems.stream()
                .anyMatch(stored -> !stored.isEmpty() && ItemStack.isSameItemSameComponents(stored, stack));
        return ItemMemoryItem.isWhitelist(memory) == matched;
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("HorizontalRadius", horizontalRadius);
        tag.putInt("VerticalRadius", verticalRadius);
        tag.putBoolean("Open", open);
        // Marks the current slot layout so that loadMachineData skips the legacy migration.
        tag.putInt("CollectionLayoutVersion", 2);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // A missing horizontal radius falls back to 1. A missing vertical radius reads as 0 from
        // getInt, and a missing open flag counts as open.
        horizontalRadius = tag.contains("HorizontalRadius") ? clamp(tag.getInt("HorizontalRadius"), 1, 5) : 1;
        verticalRadius = clamp(tag.getInt("VerticalRadius"), 0, 5);
        open = !tag.contains("Open") || tag.getBoolean("Open");

        // The memory item moves only when the save has no layout version, the new slot is empty
        // and the old slot actually holds a memory item, so running it again cannot overwrite
        // anything.
        if (!tag.contains("CollectionLayoutVersion")
                && items.get(MEMORY_SLOT).isEmpty()
                && items.get(LEGACY_MEMORY_SLOT).is(ModItems.ITEM_MEMORY.get())) {
            items.set(MEMORY_SLOT, items.get(LEGACY_MEMORY_SLOT));
            items.set(LEGACY_MEMORY_SLOT, ItemStack.EMPTY);
        }
    }

    /**
     * Checks all six neighbours. The link holds if any of them is a cartography house in
     * collection mode whose linked target equals this position.
     */
    public boolean isLinkedToCollectionMulti() {
        if (level == null) {
            return false;
        }

        for (Direction direction : Direction.values()) {
            if (!(level.getBlockEntity(worldPosition.relative(direction)) instanceof CartographyHouseBlockEntity multi)) {
                continue;
            }
            if (multi.getMode() == MultiHouseMode.COLLECTION && worldPosition.equals(multi.getLinkedTarget())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Neighbours are looked up on every call, so the active range follows link changes at once,
     * including inside insert and fullness checks.
     */
    private int activeCollectionSlotCount() {
        return isLinkedToCollectionMulti() ? COLLECTION_SLOT_COUNT : SINGLE_COLLECTION_SLOT_COUNT;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.collection(containerId, inventory, this, worldPosition);
    }
}
