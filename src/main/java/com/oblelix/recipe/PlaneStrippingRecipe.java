/*
 * Shapeless recipe that strips a block with a plane item. A grid with exactly one plane and one
 * block that an axe can strip gives the stripped block, and the plane is handed back.
 * `findStrippable` drives both matching and assembly, using the axe stripping table through
 * `AxeItem.getAxeStrippingState`. The static helpers answer the reverse question, which blocks
 * strip into a given result: they scan the block registry once per result item and cache the
 * answer in a concurrent map shared by all callers.
 */
package com.oblelix.recipe;

import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModRecipes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class PlaneStrippingRecipe extends CustomRecipe {

    /**
     * Filled lazily by `inputIngredientForResult` and keyed by result item; nothing in this class
     * removes entries, so a computed answer is kept for as long as the class is loaded.
     */
    private static final Map<Item, Ingredient> INPUTS_BY_RESULT = new ConcurrentHashMap<>();

    public PlaneStrippingRecipe(CraftingBookCategory category) { super(category); }

    public static RecipeSerializer<PlaneStrippingRecipe> serializer() {
        return new SimpleCraftingRecipeSerializer<>(PlaneStrippingRecipe::new);
    }

    @Override
    public boolean matches(CraftingInput inv, Level level) {
        return findStrippable(inv) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput inv, HolderLookup.Provider registry) {
        BlockState stripped = findStrippable(inv);
        // The output is one item of the stripped state's block.
        return stripped == null ? ItemStack.EMPTY : new ItemStack(stripped.getBlock());
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput inv) {
        // Every slot starts empty, so the consumed block leaves nothing behind.
        NonNullList<ItemStack> remaining = NonNullList.withSize(inv.size(), ItemStack.EMPTY);
        for (int i = 0; i < inv.size(); i++) {
            ItemStack stack = inv.getItem(i);
            // Each plane slot gets back one plane, so the tool is returned after crafting.
            if (stack.is(ModItems.PLANE.get())) remaining.set(i, stack.copyWithCount(1));
        }
        return remaining;
    }

    @Override
    public boolean canCraftInDimensions(int w, int h) { return w * h >= 2; }

    @Override
    public RecipeSerializer<?> getSerializer() { return ModRecipes.PLANE_STRIPPING.get(); }

    public static Ingredient inputIngredientForResult(ItemStack result) {
        // An empty result returns at once, without a registry scan or a cache entry.
        if (result.isEmpty()) return Ingredient.EMPTY;
        // `computeIfAbsent` runs the registry scan only on the first request for each item; a
        // later request for the same item reads the cached `Ingredient`.
        return INPUTS_BY_RESULT.computeIfAbsent(result.getItem(), PlaneStrippingRecipe::buildInputIngredient);
    }

    private static Ingredient buildInputIngredient(Item resultItem) {
        ItemStack[] inputs = BuiltInRegistries.BLOCK.stream()
                .filter(block -> block.asItem() != Items.AIR)
                .filter(block -> {
                    BlockState stripped = AxeItem.getAxeStrippingState(block.defaultBlockState());
                    // Only each block's default state is checked, and the stripped block is
                    // compared with the requested result by item.
                    return stripped != null && stripped.getBlock().asItem() == resultItem;
                })
                .map(ItemStack::new)
                .toArray(ItemStack[]::new);
        // An empty ingredient means no block strips into this item; it is cached too, so the scan
        // is not repeated, and `canProduce` reports false for it.
        return inputs.length == 0 ? Ingredient.EMPTY : Ingredient.of(inputs);
    }

    public static boolean canProduce(ItemStack result) {
        return !inputIngredientForResult(result).isEmpty();
    }

    private static BlockState findStrippable(CraftingInput inv) {
        boolean foundPlane = false;
        BlockState stripped = null;
        for (int i = 0; i < inv.size(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.is(ModItems.PLANE.get())) {
                // A second plane rejects the grid.
                if (foundPlane) return null;
                foundPlane = true;
                continue;
            }
            // A second non-plane item, or an item that is not a block item such as a stick,
            // rejects the grid.
            if (stripped != null || !(stack.getItem() instanceof BlockItem blockItem))
                return null;
            stripped = AxeItem.getAxeStrippingState(blockItem.getBlock().defaultBlockState());
            // A block that an axe cannot strip rejects the grid.
            if (stripped == null) return null;
        }
        // A strippable block without a plane, such as a lone log, gives null.
        return foundPlane ? stripped : null;
    }
}
