/*
 * Runs a crafting machine. The player picks a target item, every crafting recipe that yields it is
 * collected, and one is chosen by an index. Each server tick checks that the 3x3 grid matches the
 * chosen recipe and that the result and any leftovers fit in five output slots. After CRAFT_TICKS
 * consecutive valid ticks it takes one item from each grid slot, puts remainders back, and stores
 * the result. Automation adds one item at a time to the least filled grid slot that accepts it,
 * and may take only from the output slots. The recipe list is cached per recipe manager and target
 * item, and the cache is cleared when the target changes or data loads.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.recipe.PlaneStrippingRecipe;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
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
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

public class CraftHouseBlockEntity extends AbstractMachineHouseBlockEntity {
  public static final int CHANGE_RECIPE_BUTTON = 850;

  /**
   * Slot layout: the grid is slots 1 to 9, slot 10 is the recipe slot, and outputs are 11 to 15.
   * SLOT_COUNT equals OUTPUT_SLOT_START + OUTPUT_SLOT_COUNT, and slot 0 lies outside all of these
   * ranges.
   */
  public static final int CRAFT_SLOT_START = 1;
  public static final int CRAFT_SLOT_COUNT = 9;
  public static final int RECIPE_SLOT = 10;
  public static final int OUTPUT_SLOT_START = 11;
  public static final int OUTPUT_SLOT_COUNT = 5;
  public static final int SLOT_COUNT = 16;

  /**
   * Number of uninterrupted valid ticks per craft; the menu also reads it through data index 1.
   */
  private static final int CRAFT_TICKS = 60;
  /**
   * Output slot indices that getSlotsForFace returns for the bottom face.
   */
  private static final int[] OUTPUT_SLOTS =
      createSlotArray(OUTPUT_SLOT_START, OUTPUT_SLOT_COUNT);

  /**
   * A single handler serves every side. Insertion ignores the requested slot, and extraction works
   * only on output slots.
   */
  private final IItemHandlerModifiable craftItemHandler = new IItemHandlerModifiable() {
    @Override
    public int getSlots() {
      return SLOT_COUNT;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
      return items.get(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
      // Ignores the requested slot and puts a single item into the least filled matching grid slot
      int targetSlot = findBalancedAutomationSlot(stack);
      if (targetSlot < 0) {
        return stack;
      }

      // Works on a copy so the caller's stack is untouched; a stack of 16 comes back as 15 after
      // one item is placed.
      ItemStack remainder = stack.copy();
      ItemStack existing = items.get(targetSlot);
      // At most one item moves per call. Into a slot holding 63 of 64, min(1, min(16, 1)) gives 1;
      // a full slot gives 0 and the stack is returned unchanged.
      int move = Math.min(1, Math.min(stack.getCount(), existing.isEmpty()
          ? stack.getMaxStackSize()
          : existing.getMaxStackSize() - existing.getCount()));

      if (move <= 0) {
        return stack;
      }

      if (!simulate) {
        if (existing.isEmpty()) {
          items.set(targetSlot, stack.copyWithCount(move));
        } else {
          existing.grow(move);
        }
        setChanged();
      }

      remainder.shrink(move);
      return remainder;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
      // The grid, recipe and lower slots refuse extraction, so automation can only pull finished
      // items.
      if (slot < OUTPUT_SLOT_START || slot >= SLOT_COUNT || amount <= 0) {
        return ItemStack.EMPTY;
      }
      ItemStack existing = items.get(slot);
      if (existing.isEmpty()) {
        return ItemStack.EMPTY;
      }
      ItemStack extracted = existing.copyWithCount(Math.min(amount, existing.getCount()));
      if (!simulate) {
        existing.shrink(extracted.getCount());
        setChanged();
      }
      return extracted;
    }

    @Override
    public int getSlotLimit(int slot) {
      return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
      // This checks any accepting grid slot, while insertItem still picks the balanced slot
      // itself.
      return canPlaceCraftInput(slot, stack);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
      // Writes directly through setItem, with none of the placement checks.
      setItem(slot, stack);
    }
  };

  /**
   * Ticks counted toward CRAFT_TICKS; any failed check in tick resets it to 0.
   */
  private int progress;
  /**
   * Position in the matching recipe list. It is kept non-negative, and getRegisteredRecipe wraps
   * it to the list size.
   */
  private int recipeIndex;
  /**
   * Target item, stored with a count of 1; recipes are looked up by this stack.
   */
  private ItemStack recipeStack = ItemStack.EMPTY;
  @Nullable private RecipeManager cachedRecipeManager;
  private ItemStack cachedRecipeStack = ItemStack.EMPTY;
  private List<CraftingRecipe> cachedMatchingRecipes = List.of();

  private final ContainerData data = new ContainerData() {
    @Override
    public int get(int index) {
      // Index 0 is progress, 1 is the fixed craft length, and 2 is the recipe index. set clamps
      // the index to 0 or more and ignores index 1.
      return switch (index) {
        case 0 -> progress;
        case 1 -> CRAFT_TICKS;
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

  public CraftHouseBlockEntity(BlockPos pos, BlockState blockState) {
    super(ModBlockEntities.CRAFT_HOUSE.get(), MachineHouseType.CRAFT, pos, blockState, SLOT_COUNT);
  }

  public ContainerData getData() {
    return data;
  }

  /**
   * Client levels and a missing villager reset progress. Every later failed check does the same,
   * so a craft needs CRAFT_TICKS consecutive passing ticks.
   */
  public static void tick(
      Level level, BlockPos pos, BlockState state, CraftHouseBlockEntity blockEntity) {
    if (!(level instanceof ServerLevel serverLevel) || !blockEntity.hasVillager()) {
      blockEntity.progress = 0;
      return;
    }

    Optional<CraftingRecipe> recipe = blockEntity.getRegisteredRecipe(serverLevel);
    if (recipe.isEmpty()) {
      blockEntity.progress = 0;
      return;
    }

    CraftingInput.Positioned positioned = blockEntity.createCraftingInput();
    CraftingInput craftingInput = positioned.input();
    // The match is rechecked every tick because the grid can change between ticks.
    if (!recipe.get().matches(craftingInput, serverLevel)) {
      blockEntity.progress = 0;
      return;
    }

    ItemStack result = recipe.get().assemble(craftingInput, serverLevel.registryAccess());
    // The fit check runs before progress advances, so a full output keeps progress at 0 instead of
    // completing a craft it cannot store.
    if (result.isEmpty() || !blockEntity.canInsertCraft(
        result, recipe.get().getRemainingItems(craftingInput), positioned)) {
      blockEntity.progress = 0;
      return;
    }

    blockEntity.progress++;
    if (blockEntity.progress >= CRAFT_TICKS) {
      blockEntity.progress = 0;
      // Remainders come from the copied input, so they reflect the grid before consumption.
      NonNullList<ItemStack> remaining = recipe.get().getRemainingItems(craftingInput);
      blockEntity.consumeRecipeGrid();
      // Remainders are placed before the result, the same order canInsertCraft simulated, so the
      // space it found is used as predicted.
      blockEntity.restoreRemainingItems(remaining, positioned);
      blockEntity.insertOutput(result);
      blockEntity.setChanged();
    }
  }

  public Optional<CraftingRecipe> getRegisteredRecipe(Level level) {
    List<CraftingRecipe> recipes = getMatchingRecipes(level);
    if (recipes.isEmpty()) {
      return Optional.empty();
    }

    // floorMod wraps a stale index: with index 5 and 3 recipes, recipe 2 is chosen.
    return Optional.of(recipes.get(Math.floorMod(recipeIndex, recipes.size())));
  }

  private List<CraftingRecipe> getMatchingRecipes(Level level) {
    if (level == null || recipeStack.isEmpty()) {
      return List.of();
    }

    RecipeManager recipeManager = level.getRecipeManager();
    // The cached list is reused only while the level returns the same RecipeManager instance and
    // the target has the same item and components. A new manager instance forces a rebuild.
    if (cachedRecipeManager == recipeManager
        && ItemStack.isSameItemSameComponents(cachedRecipeStack, recipeStack)) {
      return cachedMatchingRecipes;
    }

    cachedRecipeManager = recipeManager;
    cachedRecipeStack = recipeStack.copy();
    cachedMatchingRecipes = recipeManager.getAllRecipesFor(RecipeType.CRAFTING).stream()
        .map(RecipeHolder::value)
        .filter(recipe -> recipe instanceof PlaneStrippingRecipe
            ? PlaneStrippingRecipe.canProduce(recipeStack)
            : ItemStack.isSameItemSameComponents(recipe.getResultItem(level.registryAccess()), recipeStack))
        .toList();
    return cachedMatchingRecipes;
  }

  public ItemStack getRecipeStack() {
    return recipeStack;
  }

  public void setRecipeStack(ItemStack stack) {
    // Changing the target restarts everything: index 0, empty recipe slot, progress 0, and a fresh
    // recipe lookup.
    recipeStack = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    invalidateRecipeCache();
    recipeIndex = 0;
    items.set(RECIPE_SLOT, ItemStack.EMPTY);
    progress = 0;
    setChanged();
  }

  public boolean cycleRecipe(Level level) {
    List<CraftingRecipe> recipes = getMatchingRecipes(level);
    if (recipes.size() <= 1) {
      return false;
    }

    // Advances and wraps, for example from 2 to 0 with 3 recipes. It returns false without
    // changing anything when there is nothing to cycle.
    recipeIndex = (recipeIndex + 1) % recipes.size();
    progress = 0;
    setChanged();
    return true;
  }

  public boolean hasMultipleRecipes(Level level) {
    return getMatchingRecipes(level).size() > 1;
  }

  public boolean canPlaceCraftInput(int slot, ItemStack stack) {
    // A grid stack is accepted only if a recipe is chosen, this slot has an ingredient in it, any
    // existing stack is the same item and not full, and the ingredient accepts the stack.
    if (slot < CRAFT_SLOT_START || slot >= CRAFT_SLOT_START + CRAFT_SLOT_COUNT || stack.isEmpty()) {
      return false;
    }

    if (level == null) {
      return false;
    }

    Optional<CraftingRecipe> recipe = getRegisteredRecipe(level);
    if (recipe.isEmpty()) {
      return false;
    }

    Ingredient ingredient = getIngredientForCraftSlot(recipe.get(), slot);
    if (ingredient.isEmpty()) {
      return false;
    }

    ItemStack existing = items.get(slot);
    if (!existing.isEmpty()
        && (!ItemStack.isSameItemSameComponents(existing, stack)
        || existing.getCount() >= existing.getMaxStackSize())) {
      return false;
    }

    return ingredient.test(stack);
  }

  private boolean canAutomationPlaceBalanced(int slot, ItemStack stack) {
    return canPlaceCraftInput(slot, stack) && slot == findBalancedAutomationSlot(stack);
  }

  // Returns the accepting grid slot with the fewest items, or -1 if none accepts the stack
  private int findBalancedAutomationSlot(ItemStack stack) {
    int bestSlot = -1;
    int bestCount = Integer.MAX_VALUE;

    // The strict less-than keeps the earliest slot on ties: with accepting slots holding 3, 1 and
    // 1 items, the second slot wins.
    for (int slot = CRAFT_SLOT_START; slot < CRAFT_SLOT_START + CRAFT_SLOT_COUNT; slot++) {
      if (!canPlaceCraftInput(slot, stack)) {
        continue;
      }

      int count = items.get(slot).getCount();
      if (count < bestCount) {
        bestCount = count;
        bestSlot = slot;
      }
    }

    return bestSlot;
  }

  private Ingredient getIngredientForCraftSlot(CraftingRecipe recipe, int containerSlot) {
    int gridIndex = containerSlot - CRAFT_SLOT_START;
    if (gridIndex < 0 || gridIndex >= CRAFT_SLOT_COUNT) {
      return Ingredient.EMPTY;
    }

    // Plane stripping uses a fixed layout: grid index 0 takes the plane, grid index 1 takes the
    // input that produces the target, and the rest must stay empty.
    if (recipe instanceof PlaneStrippingRecipe) {
      return switch (gridIndex) {
        case 0 -> Ingredient.of(ModItems.PLANE.get());
        case 1 -> PlaneStrippingRecipe.inputIngredientForResult(recipeStack);
        default -> Ingredient.EMPTY;
      };
    }

    NonNullList<Ingredient> ingredients = recipe.getIngredients();
    if (recipe instanceof ShapedRecipe shapedRecipe) {
      // A shaped recipe maps from the top-left corner. For width 2 and height 2, container slot 5
      // is grid index 4, which is column 1 and row 1, giving ingredient 1 + 1 * 2 = 3. Column 2 or
      // row 2 fall outside the recipe and are empty.
      int col = gridIndex % 3;
      int row = gridIndex / 3;
      if (col >= shapedRecipe.getWidth() || row >= shapedRecipe.getHeight()) {
        return Ingredient.EMPTY;
      }

      int ingredientIndex = col + row * shapedRecipe.getWidth();
      return ingredientIndex < ingredients.size() ? ingredients.get(ingredientIndex) : Ingredient.EMPTY;
    }

    // Shapeless ingredients fill grid slots in list order; later slots are empty.
    return gridIndex < ingredients.size() ? ingredients.get(gridIndex) : Ingredient.EMPTY;
  }

  /**
   * Builds one item per grid slot from the first matching stack of each ingredient, with count 1,
   * and leaves empty stacks where no ingredient applies.
   */
  public NonNullList<ItemStack> getGhostIngredients() {
    if (level == null) {
      return NonNullList.withSize(CRAFT_SLOT_COUNT, ItemStack.EMPTY);
    }

    Optional<CraftingRecipe> recipe = getRegisteredRecipe(level);
    NonNullList<ItemStack> ghosts = NonNullList.withSize(CRAFT_SLOT_COUNT, ItemStack.EMPTY);
    if (recipe.isEmpty()) {
      return ghosts;
    }

    for (int i = 0; i < CRAFT_SLOT_COUNT; i++) {
      Ingredient ingredient = getIngredientForCraftSlot(recipe.get(), CRAFT_SLOT_START + i);
      ItemStack[] stacks = ingredient.getItems();
      if (stacks.length > 0) {
        ghosts.set(i, stacks[0].copyWithCount(1));
      }
    }
    return ghosts;
  }

  private CraftingInput.Positioned createCraftingInput() {
    List<ItemStack> items = new ArrayList<>(CRAFT_SLOT_COUNT);
    for (int i = 0; i < CRAFT_SLOT_COUNT; i++) {
      items.add(this.items.get(CRAFT_SLOT_START + i).copy());
    }
    // ofPositioned trims empty rows and columns and records the left and top offsets; gridSlot
    // uses those offsets to map input indices back to container slots.
    return CraftingInput.ofPositioned(3, 3, items);
  }

  private void consumeRecipeGrid() {
    for (int i = CRAFT_SLOT_START; i < CRAFT_SLOT_START + CRAFT_SLOT_COUNT; i++) {
      ItemStack stack = items.get(i);
      if (!stack.isEmpty()) {
        // One item leaves every non-empty grid slot; tick calls this only after the recipe
        // matched.
        stack.shrink(1);
      }
    }
  }

  // Puts crafting remainders back into the grid, or into the output when they don't fit
  private void restoreRemainingItems(NonNullList<ItemStack> remaining, CraftingInput.Positioned positioned) {
    for (int gridIndex = 0; gridIndex < Math.min(CRAFT_SLOT_COUNT, remaining.size()); gridIndex++) {
      ItemStack remainder = remaining.get(gridIndex);
      if (remainder.isEmpty()) {
        continue;
      }

      int slot = gridSlot(positioned, gridIndex);
      ItemStack existing = items.get(slot);
      // A remainder goes back to its own slot if that slot is empty, or if it holds the same item
      // with room left; otherwise it is sent to the output.
      if (existing.isEmpty()) {
        items.set(slot, remainder.copy());
      } else if (ItemStack.isSameItemSameComponents(existing, remainder)
          && existing.getCount() + remainder.getCount() <= existing.getMaxStackSize()) {
        existing.grow(remainder.getCount());
      } else {
        insertOutput(remainder.copy());
      }
    }
  }

  // Checks that the result and every remainder that will not go back into the grid fit the output
  private boolean canInsertCraft(ItemStack result, NonNullList<ItemStack> remaining, CraftingInput.Positioned positioned) {
    // Works on copies of the output slots so the simulation changes nothing real.
    List<ItemStack> output = new ArrayList<>(OUTPUT_SLOT_COUNT);
    for (int i = OUTPUT_SLOT_START; i < SLOT_COUNT; i++) {
      output.add(items.get(i).copy());
    }
    for (int gridIndex = 0; gridIndex < Math.min(CRAFT_SLOT_COUNT, remaining.size()); gridIndex++) {
      ItemStack remainder = remaining.get(gridIndex);
      if (remainder.isEmpty()) {
        continue;
      }
      ItemStack existing = items.get(gridSlot(positioned, gridIndex));
      // left is the slot count after consumption. A slot holding 1 becomes empty, so the remainder
      // fits. A slot holding 3 of a different item keeps 2, so the remainder must fit in the
      // output.
      int left = Math.max(0, existing.getCount() - 1);
      boolean fitsGrid = left == 0 || (ItemStack.isSameItemSameComponents(existing, remainder)
          && left + remainder.getCount() <= existing.getMaxStackSize());
      if (!fitsGrid && !insertInto(output, remainder.copy())) {
        return false;
      }
    }
    return insertInto(output, result.copy());
  }

  // The grid slot a recipe-sized input index stands for, where the input sits in the 3x3 grid
  private static int gridSlot(CraftingInput.Positioned positioned, int gridIndex) {
    int width = positioned.input().width();
    // Example: input width 2 at left 1 and top 1, grid index 3 gives 1 + 1 + 1 + (1 + 1) * 3 = 9,
    // the bottom-right slot.
    return CRAFT_SLOT_START + positioned.left() + gridIndex % width + (positioned.top() + gridIndex / width) * 3;
  }

  private static boolean insertInto(List<ItemStack> slots, ItemStack stack) {
    // Fills empty slots and matching stacks in order, shrinking stack as it goes. Partial
    // placement stays in the list, and the return value is true only when everything fit.
    for (int i = 0; i < slots.size() && !stack.isEmpty(); i++) {
      ItemStack existing = slots.get(i);
      if (existing.isEmpty()) {
        int move = Math.min(stack.getCount(), stack.getMaxStackSize());
        slots.set(i, stack.copyWithCount(move));
        stack.shrink(move);
      } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
        int move = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
        existing.grow(move);
        stack.shrink(move);
      }
    }
    return stack.isEmpty();
  }

  private void insertOutput(ItemStack stack) {
    // subList is a view, so the writes land in the real output slots.
    insertInto(items.subList(OUTPUT_SLOT_START, SLOT_COUNT), stack);
  }

  @Override
  public int[] getSlotsForFace(Direction side) {
    // The bottom face exposes only the outputs; other faces defer to the superclass.
    return side == Direction.DOWN ? OUTPUT_SLOTS : super.getSlotsForFace(side);
  }

  @Override
  public boolean canPlaceItem(int slot, ItemStack stack) {
    // Outside the villager slot, only the least filled accepting grid slot says yes, which spreads
    // automated input evenly.
    if (slot == VILLAGER_SLOT) {
      return isValidVillagerSlotStack(stack);
    }
    return canAutomationPlaceBalanced(slot, stack);
  }

  @Override
  protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction side) {
    return canAutomationPlaceBalanced(slot, stack);
  }

  @Override
  protected boolean canAutomationTake(int slot, ItemStack stack, Direction side) {
    // Only output slots may be taken from, matching extractItem in the handler.
    return slot >= OUTPUT_SLOT_START && slot < SLOT_COUNT;
  }

  @Override
  public IItemHandlerModifiable getItemHandler(@Nullable Direction side) {
    return craftItemHandler;
  }

  @Override
  protected void saveMachineData(CompoundTag tag) {
    tag.putInt("Progress", progress);
    tag.putInt("RecipeIndex", recipeIndex);
    // The key is left out for an empty target, and loading treats a missing key as empty.
    if (!recipeStack.isEmpty()) {
      tag.put("RecipeStack", ItemDataHelper.saveStack(recipeStack));
    }
  }

  @Override
  protected void loadMachineData(CompoundTag tag) {
    progress = tag.getInt("Progress");
    // The index is clamped, and the cache is cleared so it cannot keep recipes for a previous
    // target. The recipe slot is also emptied, as setRecipeStack does.
    recipeIndex = Math.max(0, tag.getInt("RecipeIndex"));
    recipeStack = tag.contains("RecipeStack")
        ? ItemDataHelper.loadStack(tag.getCompound("RecipeStack"))
        : ItemStack.EMPTY;
    invalidateRecipeCache();
    items.set(RECIPE_SLOT, ItemStack.EMPTY);
  }

  private void invalidateRecipeCache() {
    cachedRecipeManager = null;
    cachedRecipeStack = ItemStack.EMPTY;
    cachedMatchingRecipes = List.of();
  }

  @Override
  @Nullable
  public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
    return MachineHouseMenu.craft(containerId, playerInventory, this, worldPosition);
  }

}
