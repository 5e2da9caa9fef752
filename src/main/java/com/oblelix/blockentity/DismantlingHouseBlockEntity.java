/*
 * Reverses crafting recipes. While a villager is present and the level is a server level, each
 * 200-tick cycle consumes the selected recipe's output count from the target slot. It then returns
 * each ingredient cell of that recipe, with a 25% chance, into the result slot at the same grid
 * position. Candidate recipes are crafting recipes whose result equals the target, ignoring
 * enchantment data and repair cost, and whose rebuilt grid still matches and leaves no remainders.
 * The list is cached per recipe manager and target item, and recipeIndex chooses among several
 * matches. Progress and recipeIndex reach the menu through ContainerData and persist in the saved
 * tag.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DismantlingHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int CHANGE_RECIPE_BUTTON = 851;
    public static final int TARGET_SLOT = 1;
    public static final int RESULT_SLOT_START = 2;
    public static final int RESULT_SLOT_COUNT = 9;
    /**
     * Slot 1 is the target and slots 2 through 10 are the result grid, so 11 slots cover indices 0
     * to 10.
     */
    public static final int SLOT_COUNT = 11;
    public static final int DISMANTLE_TICKS = 200;
    private static final float RETURN_CHANCE = 0.25F;
    /**
     * Result slot indices handed out for the bottom face.
     */
    private static final int[] RESULT_SLOTS = createSlotArray(RESULT_SLOT_START, RESULT_SLOT_COUNT);

    private int progress;
    private int recipeIndex;
    /**
     * Cache key for getMatchingRecipes, together with cachedTarget: the list in
     * cachedMatchingRecipes is reused only while both still match; invalidateRecipeCache clears
     * all three.
     */
    @Nullable
    private RecipeManager cachedRecipeManager;
    private ItemStack cachedTarget = ItemStack.EMPTY;
    private List<CraftingRecipe> cachedMatchingRecipes = List.of();

    /**
     * Index 0 is live progress, 1 the constant total ticks and 2 the recipe choice; set ignores
     * index 1 and clamps a negative recipe index to 0.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> progress;
                case 1 -> DISMANTLE_TICKS;
                case 2 -> recipeIndex;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) {
                progress = value;
            } else if (index == 2) {
                recipeIndex = Math.max(0, value);
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public DismantlingHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DISMANTLING_HOUSE.get(), MachineHouseType.DISMANTLING, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    /**
     * Every failed precondition resets progress, so an interrupted cycle restarts from zero rather
     * than resuming.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, DismantlingHouseBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel) || !blockEntity.hasVillager()) {
            blockEntity.progress = 0;
            return;
        }

        Optional<CraftingRecipe> selected = blockEntity.getSelectedRecipe(level);
        // The target must hold at least the recipe's output count, and each result slot must have
        // room for one more item, since any subset of ingredients may come back.
        if (selected.isEmpty() || !blockEntity.hasRequiredTarget(level, selected.get())
                || !blockEntity.canFitAllPossibleReturns(selected.get())) {
            blockEntity.progress = 0;
            return;
        }

        blockEntity.progress++;
        if (blockEntity.progress < DISMANTLE_TICKS) {
            return;
        }

        blockEntity.progress = 0;
        // A recipe yielding 4 items needs 4 in the target and removes all 4 per cycle, yet returns
        // at most one item per grid cell.
        int required = selected.get().getResultItem(level.registryAccess()).getCount();
        blockEntity.items.get(TARGET_SLOT).shrink(required);

        // Each ingredient of the recipe has its own chance to be returned
        NonNullList<ItemStack> layout = blockEntity.getIngredientLayout(selected.get());
        // Grid cell i maps to result slot 2 + i; with all 9 cells filled, a cycle returns 2.25
        // items on average.
        for (int i = 0; i < RESULT_SLOT_COUNT; i++) {
            ItemStack returned = layout.get(i);
            if (!returned.isEmpty() && level.random.nextFloat() < RETURN_CHANCE) {
                blockEntity.insertIntoResultSlot(i, returned.copyWithCount(1));
            }
        }
        blockEntity.setChanged();
    }

    public Optional<CraftingRecipe> getSelectedRecipe(Level level) {
        List<CraftingRecipe> recipes = getMatchingRecipes(level);
        if (recipes.isEmpty()) {
            return Optional.empty();
        }
        // floorMod keeps a stale index in range when the list changes size, e.g. recipeIndex 5
        // with 3 recipes selects entry 2.
        return Optional.of(recipes.get(Math.floorMod(recipeIndex, recipes.size())));
    }

    private List<CraftingRecipe> getMatchingRecipes(Level level) {
        ItemStack target = items.get(TARGET_SLOT);
        // Damaged damageable items never have matching recipes.
        if (level == null || target.isEmpty() || target.isDamageableItem() && target.isDamaged()) {
            return List.of();
        }

        RecipeManager recipeManager = level.getRecipeManager();
        // The manager is compared by reference, so a different manager instance forces a rescan
        // even for the same item.
        if (cachedRecipeManager == recipeManager && ItemStack.isSameItemSameComponents(cachedTarget, target)) {
            return cachedMatchingRecipes;
        }

        cachedRecipeManager = recipeManager;
        // Copying means later shrinking of the slot stack cannot alter the cache key; the count is
        // ignored by the comparison anyway.
        cachedTarget = target.copyWithCount(1);
        cachedMatchingRecipes = findMatchingRecipes(level, target);
        return cachedMatchingRecipes;
    }

    /**
     * Uncached variant, so testing an arbitrary stack for placement does not overwrite the cache
     * for the current target.
     */
    private List<CraftingRecipe> getMatchingRecipes(Level level, ItemStack target) {
        if (level == null || target.isEmpty() || target.isDamageableItem() && target.isDamaged()) {
            return List.of();
        }
        return findMatchingRecipes(level, target);
    }

    private List<CraftingRecipe> findMatchingRecipes(Level level, ItemStack target) {
        return level.getRecipeManager()
                .getAllRecipesFor(RecipeType.CRAFTING)
                .stream()
                .map(holder -> holder.value())
                .filter(recipe -> isSupportedRecipe(level, recipe, target))
                .toList();
    }

    // Only recipes that produce the target and leave no remaining items can be reversed
    private boolean isSupportedRecipe(Level level, CraftingRecipe recipe, ItemStack target) {
        ItemStack result = recipe.getResultItem(level.registryAccess());
        // The comparison strips enchantment data, so an enchanted target still matches the recipe
        // of its plain item.
        if (result.isEmpty() || result.getCount() <= 0 || !isSameItemForDismantling(result, target)) {
            return false;
        }

        // Rebuilding the grid from each ingredient's first candidate and running matches drops
        // recipes that this reconstructed layout cannot satisfy.
        NonNullList<ItemStack> layout = getIngredientLayout(recipe);
        List<ItemStack> grid = new ArrayList<>(9);
        for (ItemStack stack : layout) {
            grid.add(stack.copy());
        }
        CraftingInput input = CraftingInput.of(3, 3, grid);
        if (!recipe.matches(input, level)) {
            return false;
        }
        // Recipes that would leave container items behind are excluded, since their ingredients
        // would not be fully consumed.
        return recipe.getRemainingItems(input).stream().allMatch(ItemStack::isEmpty);
    }

    public NonNullList<ItemStack> getIngredientLayout(CraftingRecipe recipe) {
        NonNullList<ItemStack> layout = NonNullList.withSize(9, ItemStack.EMPTY);
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        // Shaped ingredients are row-major in width by height; col + row * 3 places them in the
        // top-left of the 3x3 grid, e.g. a 2x2 recipe's ingredient 2 (row 1, col 0) lands in cell
        // 3.
        if (recipe instanceof ShapedRecipe shaped) {
            for (int row = 0; row < shaped.getHeight(); row++) {
                for (int col = 0; col < shaped.getWidth(); col++) {
                    int ingredientIndex = col + row * shaped.getWidth();
                    setFirstIngredient(layout, col + row * 3, ingredients, ingredientIndex);
                }
            }
        } else {
            // Shapeless ingredients fill cells in list order, capped at nine.
            for (int i = 0; i < Math.min(9, ingredients.size()); i++) {
                setFirstIngredient(layout, i, ingredients, i);
            }
        }
        return layout;
    }

    /**
     * Same layout as a dismantle cycle would use; nine empty stacks when there is no level or no
     * selected recipe.
     */
    public NonNullList<ItemStack> getGhostIngredients() {
        if (level == null) {
            return NonNullList.withSize(9, ItemStack.EMPTY);
        }
        return getSelectedRecipe(level)
                .map(this::getIngredientLayout)
                .orElseGet(() -> NonNullList.withSize(9, ItemStack.EMPTY));
    }

    private static void setFirstIngredient(NonNullList<ItemStack> layout, int gridIndex,
            NonNullList<Ingredient> ingredients, int ingredientIndex) {
        if (ingredientIndex < 0 || ingredientIndex >= ingredients.size()) {
            return;
        }
        // Only the first candidate is used, and an ingredient with no candidates leaves its cell
        // empty.
        ItemStack[] candidates = ingredients.get(ingredientIndex).getItems();
        if (candidates.length > 0) {
            layout.set(gridIndex, candidates[0].copyWithCount(1));
        }
    }

    private boolean hasRequiredTarget(Level level, CraftingRecipe recipe) {
        ItemStack target = items.get(TARGET_SLOT);
        ItemStack result = recipe.getResultItem(level.registryAccess());
        // The target must be dismantlable and hold at least the output count, compared without
        // enchantment data.
        return canDismantleStack(target)
                && target.getCount() >= result.getCount()
                && isSameItemForDismantling(target, result);
    }

    private static boolean isSameItemForDismantling(ItemStack first, ItemStack second) {
        return ItemStack.isSameItemSameComponents(withoutEnchantmentData(first), withoutEnchantmentData(second));
    }

    /**
     * Works on a one-count copy so the caller's stack keeps its enchantments and repair cost.
     */
    private static ItemStack withoutEnchantmentData(ItemStack stack) {
        ItemStack copy = stack.copyWithCount(1);
        copy.remove(DataComponents.ENCHANTMENTS);
        copy.remove(DataComponents.STORED_ENCHANTMENTS);
        copy.remove(DataComponents.REPAIR_COST);
        return copy;
    }

    // Every result slot must be able to take one more of its ingredient
    private boolean canFitAllPossibleReturns(CraftingRecipe recipe) {
        // A result slot passes if it is empty, or holds the same item below its max stack size;
        // any other slot fails the whole check.
        NonNullList<ItemStack> layout = getIngredientLayout(recipe);
        for (int i = 0; i < RESULT_SLOT_COUNT; i++) {
            ItemStack returned = layout.get(i);
            if (returned.isEmpty()) {
                continue;
            }
            ItemStack existing = items.get(RESULT_SLOT_START + i);
            if (existing.isEmpty()) {
                continue;
            }
            if (!ItemStack.isSameItemSameComponents(existing, returned)
                    || existing.getCount() >= existing.getMaxStackSize()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Relies on canFitAllPossibleReturns having passed this tick, so grow stays within the stack
     * limit and never mixes items.
     */
    private void insertIntoResultSlot(int gridIndex, ItemStack stack) {
        int slot = RESULT_SLOT_START + gridIndex;
        ItemStack existing = items.get(slot);
        if (existing.isEmpty()) {
            items.set(slot, stack);
        } else {
            existing.grow(stack.getCount());
        }
    }

    /**
     * Fewer than two matches leave nothing to cycle; otherwise the index wraps around and progress
     * restarts.
     */
    public boolean cycleRecipe(Level level) {
        List<CraftingRecipe> recipes = getMatchingRecipes(level);
        if (recipes.size() <= 1) {
            return false;
        }
        recipeIndex = (recipeIndex + 1) % recipes.size();
        progress = 0;
        setChanged();
        return true;
    }

    public boolean hasMultipleRecipes(@Nullable Level level) {
        return level != null && getMatchingRecipes(level).size() > 1;
    }

    /**
     * Used by manual and automated placement; recipe lookup goes through the uncached overload.
     */
    public boolean canDismantleStack(ItemStack stack) {
        return !stack.isEmpty()
                && (!stack.isDamageableItem() || !stack.isDamaged())
                && level != null
                && !getMatchingRecipes(level, stack).isEmpty();
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The old target is captured before super replaces it, so the change can be detected.
        ItemStack old = slot == TARGET_SLOT ? items.get(TARGET_SLOT) : ItemStack.EMPTY;
        super.setItem(slot, stack);
        // Only a different item or different components reset the selection and progress; a count
        // change alone keeps them.
        if (slot == TARGET_SLOT && !ItemStack.isSameItemSameComponents(old, stack)) {
            invalidateRecipeCache();
            recipeIndex = 0;
            progress = 0;
        }
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // The bottom face exposes only result slots; other faces use the parent's slots.
        return side == Direction.DOWN ? RESULT_SLOTS : super.getSlotsForFace(side);
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Automation can insert only dismantlable stacks, and only into the target slot.
        return slot == TARGET_SLOT && canDismantleStack(stack);
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
        // Automation can extract only from result slots 2 through 10.
        return slot >= RESULT_SLOT_START && slot < RESULT_SLOT_START + RESULT_SLOT_COUNT;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Apart from the villager slot, only the target slot accepts items, so result slots are
        // output-only.
        if (slot == VILLAGER_SLOT) {
            return isValidVillagerSlotStack(stack);
        }
        return slot == TARGET_SLOT && canDismantleStack(stack);
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("Progress", progress);
        tag.putInt("RecipeIndex", recipeIndex);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // Negative stored values are clamped, and the cache is cleared because the loaded target
        // may differ from the cached one.
        progress = Math.max(0, tag.getInt("Progress"));
        recipeIndex = Math.max(0, tag.getInt("RecipeIndex"));
        invalidateRecipeCache();
    }

    private void invalidateRecipeCache() {
        cachedRecipeManager = null;
        cachedTarget = ItemStack.EMPTY;
        cachedMatchingRecipes = List.of();
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Opens the dismantling variant of the shared machine menu.
        return MachineHouseMenu.dismantling(containerId, inventory, this, worldPosition);
    }
}
