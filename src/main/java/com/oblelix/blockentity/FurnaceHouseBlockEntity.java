/*
 * Runs a five-lane smelter that needs a villager. Each server tick it burns fuel from slot 1,
 * advances one shared cook timer, and every 200 ticks smelts one item from each of the five input
 * slots into the five output slots. tick drives the counters litTime, litDuration and cookTime.
 * canSmeltAny gates both refuelling and cooking, and smeltAll does the transfer through getRecipe,
 * canPlaceResult and addResult. The ContainerData shows the three counters plus the fixed total to
 * the menu, and the counters persist through saveMachineData and loadMachineData with the same
 * clamping as the menu setter.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class FurnaceHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    /**
     * Slot map: fuel is slot 1, inputs are 2 to 6 and outputs are 7 to 11, so SLOT_COUNT is 12;
     * slot 0 lies outside every range defined here.
     */
    public static final int FUEL_SLOT = 1;
    public static final int INPUT_SLOT_START = 2;
    public static final int INPUT_SLOT_COUNT = 5;
    public static final int OUTPUT_SLOT_START = INPUT_SLOT_START + INPUT_SLOT_COUNT;
    public static final int OUTPUT_SLOT_COUNT = 5;
    public static final int SLOT_COUNT = OUTPUT_SLOT_START + OUTPUT_SLOT_COUNT;

    /**
     * Number of lit, smeltable ticks each batch needs; a batch smelts up to one item per input
     * slot, so up to five items every 200 ticks.
     */
    private static final int COOK_TIME_TOTAL = 200;

    /**
     * litTime counts down the remaining burn ticks. litDuration holds the full burn time of the
     * fuel item last consumed and is only read through data and saved state.
     */
    private int litTime;
    private int litDuration;
    private int cookTime;

    /**
     * Index 0 is litTime, 1 is litDuration, 2 is cookTime and 3 is the constant total. set ignores
     * index 3 and clamps the others, so a synced value can't go negative or past the total.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> litTime;
                case 1 -> litDuration;
                case 2 -> cookTime;
                case 3 -> COOK_TIME_TOTAL;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> litTime = Math.max(0, value);
                case 1 -> litDuration = Math.max(0, value);
                case 2 -> cookTime = Math.max(0, Math.min(COOK_TIME_TOTAL, value));
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    public FurnaceHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FURNACE_HOUSE.get(), MachineHouseType.FURNACE, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public boolean isLit() {
        return litTime > 0;
    }

    /**
     * Runs only on the server. The burn counter drops first, so on the tick it reaches 0 new fuel
     * is taken at once and cooking does not pause for a tick.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, FurnaceHouseBlockEntity blockEntity) {
        if (level.isClientSide) {
            return;
        }

        boolean changed = false;

        if (blockEntity.litTime > 0) {
            blockEntity.litTime--;
            changed = true;
        }

        // Fuel is consumed only when there is a villager and some input has both a smelting recipe
        // and room for its result, so an idle house keeps its fuel.
        boolean canSmelt = blockEntity.hasVillager() && blockEntity.canSmeltAny(level);
        if (canSmelt && blockEntity.litTime <= 0) {
            int burnTime = blockEntity.getFuelBurnTime();
            if (burnTime > 0) {
                ItemStack fuel = blockEntity.items.get(FUEL_SLOT);
                Item fuelItem = fuel.getItem();
                fuel.shrink(1);
                // When the last fuel item is used and it has a crafting remainder, the remainder
                // takes its place in the fuel slot; a partial stack gets no remainder.
                if (fuel.isEmpty() && fuelItem.hasCraftingRemainingItem()) {
                    blockEntity.items.set(FUEL_SLOT, new ItemStack(fuelItem.getCraftingRemainingItem()));
                }
                blockEntity.litTime = burnTime;
                blockEntity.litDuration = burnTime;
                changed = true;
            }
        }

        // Progress needs both fire and work, and losing either resets cookTime to 0. For example,
        // a batch at 150 ticks whose outputs fill up starts again from 0.
        if (blockEntity.litTime > 0 && canSmelt) {
            blockEntity.cookTime++;
            if (blockEntity.cookTime >= COOK_TIME_TOTAL) {
                blockEntity.cookTime = 0;
                blockEntity.smeltAll(level);
            }
            changed = true;
        } else if (blockEntity.cookTime > 0) {
            blockEntity.cookTime = 0;
            changed = true;
        }

        if (changed) {
            blockEntity.setChanged();
        }
    }

    /**
     * Returns true as soon as any input slot has a recipe whose result fits; empty slots give a
     * null recipe and are skipped.
     */
    private boolean canSmeltAny(Level level) {
        for (int i = 0; i < INPUT_SLOT_COUNT; i++) {
            int slot = INPUT_SLOT_START + i;
            SmeltingRecipe recipe = getRecipe(level, items.get(slot));
            if (recipe != null && canPlaceResult(level, recipe)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each input slot is checked again just before it smelts, because earlier slots in the same
     * pass may have filled the outputs; a slot whose result no longer fits is left untouched.
     */
    private void smeltAll(Level level) {
        for (int i = 0; i < INPUT_SLOT_COUNT; i++) {
            int slot = INPUT_SLOT_START + i;
            SmeltingRecipe recipe = getRecipe(level, items.get(slot));
            if (recipe == null || !canPlaceResult(level, recipe)) {
                continue;
            }

            // The result is copied so that addResult's shrinking does not change the recipe's own
            // result stack.
            ItemStack result = recipe.getResultItem(level.registryAccess()).copy();
            items.get(slot).shrink(1);
            addResult(result);
        }
    }

    @Nullable
    private SmeltingRecipe getRecipe(Level level, ItemStack input) {
        if (input.isEmpty()) {
            return null;
        }

        return level.getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input.copyWithCount(1)), level)
                .map(RecipeHolder::value)
                .orElse(null);
    }

    /**
     * Adds up free room in matching stacks until it covers the result count. For example, a result
     * of 2 with two outputs at 63/64 subtracts 1 and then 1 and fits. Reaching any empty slot
     * means the result fits at once.
     */
    private boolean canPlaceResult(Level level, SmeltingRecipe recipe) {
        ItemStack result = recipe.getResultItem(level.registryAccess());
        if (result.isEmpty()) {
            return false;
        }

        int remaining = result.getCount();
        for (int i = 0; i < OUTPUT_SLOT_COUNT; i++) {
            int slot = OUTPUT_SLOT_START + i;
            ItemStack output = items.get(slot);
            if (output.isEmpty()) {
                return true;
            }

            if (ItemStack.isSameItemSameComponents(output, result) && output.getCount() < output.getMaxStackSize()) {
                remaining -= output.getMaxStackSize() - output.getCount();
                if (remaining <= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Fills matching partial stacks first, then puts what is left into the first empty slot. It
     * relies on canPlaceResult having just returned true for the same result.
     */
    private void addResult(ItemStack result) {
        for (int i = 0; i < OUTPUT_SLOT_COUNT && !result.isEmpty(); i++) {
            int slot = OUTPUT_SLOT_START + i;
            ItemStack output = items.get(slot);
            if (ItemStack.isSameItemSameComponents(output, result) && output.getCount() < output.getMaxStackSize()) {
                int move = Math.min(result.getCount(), output.getMaxStackSize() - output.getCount());
                output.grow(move);
                result.shrink(move);
            }
        }

        for (int i = 0; i < OUTPUT_SLOT_COUNT && !result.isEmpty(); i++) {
            int slot = OUTPUT_SLOT_START + i;
            if (items.get(slot).isEmpty()) {
                items.set(slot, result.copy());
                result.setCount(0);
            }
        }
    }

    /**
     * Burn time comes from the vanilla furnace fuel map; an item missing from the map gives 0,
     * which tick treats as no fuel.
     */
    private int getFuelBurnTime() {
        ItemStack fuel = items.get(FUEL_SLOT);
        return fuel.isEmpty() ? 0 : AbstractFurnaceBlockEntity.getFuel().getOrDefault(fuel.getItem(), 0);
    }

    /**
     * Serves as the automation filter for the fuel slot; an empty stack never counts as fuel.
     */
    public static boolean isFuel(ItemStack stack) {
        return !stack.isEmpty() && AbstractFurnaceBlockEntity.getFuel().containsKey(stack.getItem());
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction side) {
        // Automation may put only fuel into slot 1 and any item into the inputs; recipes are
        // checked later, when smelting.
        if (slot == FUEL_SLOT) {
            return isFuel(stack);
        }

        return slot >= INPUT_SLOT_START && slot < OUTPUT_SLOT_START;
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction side) {
        return slot >= OUTPUT_SLOT_START && slot < SLOT_COUNT;
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("LitTime", litTime);
        tag.putInt("LitDuration", litDuration);
        tag.putInt("CookTime", cookTime);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // Loaded values are clamped like the menu setter, and missing keys read as 0, which leaves
        // the furnace unlit and idle.
        litTime = Math.max(0, tag.getInt("LitTime"));
        litDuration = Math.max(0, tag.getInt("LitDuration"));
        cookTime = Math.max(0, Math.min(COOK_TIME_TOTAL, tag.getInt("CookTime")));
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.furnace(containerId, inventory, this, worldPosition);
    }
}
