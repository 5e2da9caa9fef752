/*
 * Holds one compact box and exposes it to automation through a single-slot handler: an empty box
 * can be inserted, then other items are fed into it until its stored count reaches the target
 * count, and only then does the box become visible and extractable. Filling and extracting both
 * need a villager in the house, while inserting the empty box does not. The target count is
 * clamped to at least one and persisted as machine data. Automation placement through the base
 * class is refused, so automated input goes through the handler returned by getItemHandler.
 */
package com.oblelix.blockentity;

import com.oblelix.item.CompactBoxItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompactHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    /**
     * Slot 1 holds the box, and SLOT_COUNT sizes the inventory passed to the base class.
     */
    public static final int COMPACT_BOX_SLOT = 1, SLOT_COUNT = 2;

    public static final long DEFAULT_TARGET_COUNT = 64L;

    private static final String TARGET_COUNT_TAG = "TargetCount";

    /**
     * Stored count at which the box counts as full; setTargetCount and loading both keep it at one
     * or more.
     */
    private long targetCount = DEFAULT_TARGET_COUNT;
    
    // Single-slot automation view: accepts an empty box, then fills it; the box is only extractable once full.
    private final IItemHandler inputHandler = new IItemHandler() {
        @Override public int getSlots() { return 1; }

        @Override 
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            // Reporting empty until the box is full keeps slot-scanning automation from seeing or
            // pulling a partly filled box.
            return slot == 0 && canExtractBox() ? items.get(COMPACT_BOX_SLOT) : ItemStack.EMPTY;
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean sim) {
            if (slot != 0 || stack.isEmpty()) return stack;
            ItemStack box = items.get(COMPACT_BOX_SLOT);
            // With no box present, exactly one compact box is taken and the rest returned, so a
            // stack of 3 boxes leaves 2.
            if (box.isEmpty()) {
                if (!stack.is(ModItems.COMPACT_BOX.get())) return stack;
                if (!sim) {
                    items.set(COMPACT_BOX_SLOT, stack.copyWithCount(1));
                    setChanged();
                }
                ItemStack rem = stack.copy(); rem.shrink(1); return rem;
            }
            if (!canStoreIncoming(stack)) return stack;
            // canStoreIncoming has already checked stored < target, so this is at least 1; with a
            // target of 64 and 60 stored, a stack of 16 stores 4 and returns 12.
            long canStore = targetCount - CompactBoxItem.getStoredCount(box);
            // Taking the minimum with the stack count keeps the value within int range before the
            // cast.
            int toStore = (int) Math.min(stack.getCount(), canStore);
            if (toStore <= 0) return stack;
            // A simulated call changes nothing but returns the same remainder the real call would.
            if (!sim) {
                CompactBoxItem.registerOrInsert(box, stack.copyWithCount(toStore));
                setChanged();
            }
            ItemStack rem = stack.copy(); rem.shrink(toStore); return rem;
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean sim) {
            // Only a full box with a villager present can leave, and it always leaves as one item
            // whatever amount is asked for.
            if (slot != 0 || amount <= 0 || !canExtractBox()) {
                return ItemStack.EMPTY;
            }

            ItemStack out = items.get(COMPACT_BOX_SLOT).copyWithCount(1);

            if (!sim) {
                items.set(COMPACT_BOX_SLOT, ItemStack.EMPTY);
                setChanged();
            }

            return out;
        }

        @Override public int getSlotLimit(int slot) { return 64; }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot != 0) return false;
            ItemStack box = items.get(COMPACT_BOX_SLOT);
            // An empty slot accepts only a box; once a box is present, validity follows the same
            // checks as filling.
            if (box.isEmpty()) return stack.is(ModItems.COMPACT_BOX.get());
            return canStoreIncoming(stack);
        }
    };

    public CompactHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COMPACT_HOUSE.get(), MachineHouseType.COMPACT, pos, state, SLOT_COUNT);
    }

    private boolean canStoreIncoming(ItemStack stack) {
        // Boxes are rejected here so one box cannot be packed into another.
        if (!hasVillager() || stack.is(ModItems.COMPACT_BOX.get())) return false;
        ItemStack box = items.get(COMPACT_BOX_SLOT);
        return !box.isEmpty() && CompactBoxItem.getStoredCount(box) < targetCount && CompactBoxItem.canStore(box, stack);
    }

    private boolean canExtractBox() {
        ItemStack box = items.get(COMPACT_BOX_SLOT);
        // Lowering the target with setTargetCount can make an already filled box extractable at
        // once.
        return hasVillager() && !box.isEmpty() && CompactBoxItem.getStoredCount(box) >= targetCount;
    }

    public long getTargetCount() {
        return targetCount;
    }

    public void setTargetCount(long targetCount) {
        // A target of 0 would make a freshly inserted, empty box count as full and extractable
        // immediately.
        long newValue = Math.max(1L, targetCount);
        // setChanged runs only on a real change, so repeated identical values do not mark the
        // entity dirty.
        if (this.targetCount != newValue) {
            this.targetCount = newValue;
            setChanged();
        }
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putLong(TARGET_COUNT_TAG, targetCount);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // A missing tag gives the default of 64, and stored values below 1 are raised to 1.
        targetCount = tag.contains(TARGET_COUNT_TAG) 
            ? Math.max(1L, tag.getLong(TARGET_COUNT_TAG)) 
            : DEFAULT_TARGET_COUNT;
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Refused for every slot, so generic sided automation cannot place anything here.
        return false;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == VILLAGER_SLOT) return isValidVillagerSlotStack(stack);
        // Direct placement allows only a compact box in slot 1, with no villager or fill checks.
        if (slot == COMPACT_BOX_SLOT) return stack.is(ModItems.COMPACT_BOX.get());
        return false;
    }

    public IItemHandler getItemHandler() { return inputHandler; }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.compact(containerId, inventory, this, worldPosition);
    }
}
