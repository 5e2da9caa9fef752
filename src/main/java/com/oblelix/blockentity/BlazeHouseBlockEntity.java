/*
 * Runs a brewing stand driven by the vanilla potion brewing registry, with the ingredient in slot
 * 1 and potions in slots 2 to 4. On the server, while hasVillager() is true, tick starts a
 * 400-tick countdown whenever some potion can be mixed with the ingredient, and it records that
 * ingredient. Each later tick counts down and cancels if brewing has become impossible or the
 * ingredient has changed. At zero it mixes every eligible potion and uses up one ingredient.
 * brewTime reaches the menu through the ContainerData and is saved along with the recorded
 * ingredient.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.util.ItemDataHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlazeHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    /**
     * Built once from the default feature flags, independent of the features any level has
     * enabled.
     */
    private static final PotionBrewing BREWING = PotionBrewing.bootstrap(FeatureFlags.DEFAULT_FLAGS);

    public static final int INGREDIENT_SLOT = 1;

    public static final int POTION_SLOT_START = 2;

    public static final int POTION_SLOT_COUNT = 3;

    public static final int SLOT_COUNT = 5;

    private static final int BREW_TIME_TOTAL = 400;

    private int brewTime;

    /**
     * Holds the ingredient present when the current brew started; each tick compares against it to
     * detect a swap.
     */
    private ItemStack lastIngredient = ItemStack.EMPTY;

    /**
     * Exposes only brewTime, at index 0; it counts down from 400, and 0 means idle.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return index == 0 ? BlazeHouseBlockEntity.this.brewTime : 0;
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) {
                BlazeHouseBlockEntity.this.brewTime = value;
            }
        }

        @Override
        public int getCount() {
            return 1;
        }
    };

    public BlazeHouseBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.BLAZE_HOUSE.get(), MachineHouseType.BLAZE, pos, blockState, SLOT_COUNT);
    }

    /**
     * brewTime is decremented before the checks, so a brew started at 400 finishes on the 400th
     * tick after it starts. The ingredient comparison ignores stack count, so adding or removing
     * items of the same kind does not cancel the brew.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, BlazeHouseBlockEntity blockEntity) {
        if (level.isClientSide() || !blockEntity.hasVillager()) {
            return;
        }

        ItemStack ingredient = blockEntity.items.get(INGREDIENT_SLOT);
        if (blockEntity.brewTime > 0) {
            blockEntity.brewTime--;
            boolean canStillBrew = canBrew(blockEntity.items);
            if (!canStillBrew || !ItemStack.isSameItemSameComponents(ingredient, blockEntity.lastIngredient)) {
                // After a cancel, the next tick starts a fresh full countdown if brewing is
                // possible again.
                blockEntity.brewTime = 0;
                blockEntity.setChanged();
                return;
            }
            if (blockEntity.brewTime == 0) {
                doBrew(blockEntity.items);
                blockEntity.setChanged();
            }
            return;
        }

        if (canBrew(blockEntity.items)) {
            blockEntity.brewTime = BREW_TIME_TOTAL;
            blockEntity.lastIngredient = ingredient.copy();
            blockEntity.setChanged();
        }
    }

    public ContainerData getData() {
        return this.data;
    }

    public static boolean isIngredient(ItemStack stack) {
        return BREWING.isIngredient(stack);
    }

    public static boolean isPotionSlotItem(ItemStack stack) {
        return isPotion(stack);
    }

    /**
     * Returns true when the ingredient slot holds a registered ingredient and at least one
     * non-empty potion slot has a mix with it.
     */
    private static boolean canBrew(NonNullList<ItemStack> items) {
        ItemStack ingredient = items.get(INGREDIENT_SLOT);
        if (ingredient.isEmpty() || !BREWING.isIngredient(ingredient)) {
            return false;
        }
        for (int slot = 0; slot < POTION_SLOT_COUNT; slot++) {
            ItemStack potion = items.get(POTION_SLOT_START + slot);
            if (!potion.isEmpty() && BREWING.hasMix(potion, ingredient)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each potion that has a mix with its result, so one ingredient item brews up to
     * three potions. The ingredient stack shrinks by one in place, and the slot is set to EMPTY
     * once the stack runs out.
     */
    private static void doBrew(NonNullList<ItemStack> items) {
        ItemStack ingredient = items.get(INGREDIENT_SLOT);
        for (int slot = 0; slot < POTION_SLOT_COUNT; slot++) {
            int potionSlot = POTION_SLOT_START + slot;
            ItemStack potion = items.get(potionSlot);
            if (!potion.isEmpty() && BREWING.hasMix(potion, ingredient)) {
                items.set(potionSlot, BREWING.mix(ingredient, potion));
            }
        }
        ingredient.shrink(1);
        if (ingredient.isEmpty()) {
            items.set(INGREDIENT_SLOT, ItemStack.EMPTY);
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == INGREDIENT_SLOT) {
            return BREWING.isIngredient(stack);
        }
        // Slots outside the ingredient and potion ranges fall back to the superclass rule.
        if (slot < POTION_SLOT_START || slot >= POTION_SLOT_START + POTION_SLOT_COUNT) {
            return super.canPlaceItem(slot, stack);
        }
        return isPotion(stack);
    }

    /**
     * The top face reaches only the ingredient slot; every other face reaches the three potion
     * slots.
     */
    @Override
    public int[] getSlotsForFace(Direction side) {
        return side == Direction.UP
                ? createSlotArray(INGREDIENT_SLOT, 1)
                : createSlotArray(POTION_SLOT_START, POTION_SLOT_COUNT);
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction side) {
        return canPlaceItem(slot, stack);
    }

    public static boolean isPotion(ItemStack stack) {
        return stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION);
    }

    /**
     * LastIngredient is written only when it is non-empty, and loading treats a missing key as
     * EMPTY; brewTime is read back without clamping.
     */
    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("BrewTime", this.brewTime);
        if (!this.lastIngredient.isEmpty()) {
            tag.put("LastIngredient", ItemDataHelper.saveStack(this.lastIngredient));
        }
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        this.brewTime = tag.getInt("BrewTime");
        this.lastIngredient = tag.contains("LastIngredient")
                ? ItemDataHelper.loadStack(tag.getCompound("LastIngredient"))
                : ItemStack.EMPTY;
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return MachineHouseMenu.blaze(containerId, playerInventory, this, this.worldPosition);
    }
}
