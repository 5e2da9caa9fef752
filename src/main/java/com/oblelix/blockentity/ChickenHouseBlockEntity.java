/*
 * Produces eggs while the house holds a villager. Each tick advances a counter, and at 6000 it
 * creates either a vanilla egg or, one time in three, a mysterious egg, and puts it into five
 * output slots. Progress and the fixed total are exposed to the menu through ContainerData, and
 * progress is kept in NBT.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ChickenHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int PRODUCT_SLOT_START = 1;
    public static final int PRODUCT_SLOT_COUNT = 5;
    public static final int SLOT_COUNT = 6;
    /**
     * Ticks per product; at the standard 20 ticks per second this is five minutes.
     */
    public static final int PRODUCE_TIME = 6000;

    private int progress;

    /**
     * Index 1 reports the constant total so a screen can draw progress as a fraction. set clamps
     * writes into 0..6000.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> progress;
                case 1 -> PRODUCE_TIME;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) {
                progress = Math.max(0, Math.min(PRODUCE_TIME, value));
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    };

    public ChickenHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CHICKEN_HOUSE.get(), MachineHouseType.CHICKEN, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ChickenHouseBlockEntity blockEntity) {
        if (!blockEntity.hasVillager()) {
            return;
        }

        blockEntity.progress++;
        // Marks the chunk as unsaved each tick, because progress changes every tick.
        level.blockEntityChanged(pos);
        if (blockEntity.progress < PRODUCE_TIME) {
            return;
        }

        ItemStack product;
        // nextInt(3) returns 0, 1 or 2, so the mysterious egg comes with a one-in-three chance and
        // the plain egg otherwise.
        if (level.random.nextInt(3) == 0) {
            product = new ItemStack(ModItems.MYSTERIOUS_EGG.get());
        } else {
            product = new ItemStack(Items.EGG);
        }

        // When every output slot is full, progress is pinned at 6000. Each later tick then pushes
        // it past the limit and retries with a fresh roll until space appears.
        if (blockEntity.addProduct(product)) {
            blockEntity.progress = 0;
            blockEntity.setChanged();
        } else {
            blockEntity.progress = PRODUCE_TIME;
        }
    }

    /**
     * Scans slots 1 to 5 in order and fills the first one that is empty or holds the same item and
     * components below its stack limit. An empty earlier slot therefore wins over a partial later
     * stack, and grow(1) matches the single item every product holds.
     */
    private boolean addProduct(ItemStack result) {
        for (int i = PRODUCT_SLOT_START; i < PRODUCT_SLOT_START + PRODUCT_SLOT_COUNT; i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) {
                items.set(i, result.copy());
                return true;
            } else if (ItemStack.isSameItemSameComponents(stack, result)
                    && stack.getCount() < stack.getMaxStackSize()) {
                stack.grow(1);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only the villager slot accepts placement, so the output slots refuse every insertion.
        return slot == VILLAGER_SLOT && isValidVillagerSlotStack(stack);
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
        // Automation may pull from the five output slots on any side, and never from the villager
        // slot.
        return slot >= PRODUCT_SLOT_START && slot < PRODUCT_SLOT_START + PRODUCT_SLOT_COUNT;
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("Progress", progress);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // Clamped like menu writes, so a corrupt or missing value still gives 0..6000.
        progress = Math.max(0, Math.min(PRODUCE_TIME, tag.getInt("Progress")));
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.chicken(containerId, inventory, this, worldPosition);
    }
}
