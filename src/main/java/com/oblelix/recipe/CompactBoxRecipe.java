/*
 * Shapeless crafting recipe that turns one compact block plus one white dye into a compact box,
 * and carries the block's stored item and count over to the box. `matches` accepts a grid holding
 * exactly those two items and nothing else. `assemble` then copies storage from the compact block
 * through `CompactBlockItem`'s getters and setter, using the registry lookup it is given. The
 * serializer builds the recipe from the crafting book category alone, so the recipe data holds no
 * other parameters.
 */
package com.oblelix.recipe;

import com.oblelix.item.CompactBlockItem;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;

public class CompactBoxRecipe extends CustomRecipe {

    public CompactBoxRecipe(CraftingBookCategory category) { super(category); }

    public static RecipeSerializer<CompactBoxRecipe> serializer() {
        return new SimpleCraftingRecipeSerializer<>(CompactBoxRecipe::new);
    }

    @Override
    public boolean matches(CraftingInput inv, Level level) {
        // Each flag admits only one item of its kind, so a second compact block or a second dye
        // falls through to the final else and rejects the grid.
        boolean hasCompact = false, hasDye = false;
        for (int i = 0; i < inv.size(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            // Any other non-empty stack, such as a stick, also reaches the final else and rejects
            // the grid at once.
            if      (s.is(ModItems.COMPACT_BLOCK.get()) && !hasCompact) hasCompact = true;
            else if (s.is(Items.WHITE_DYE)              && !hasDye)     hasDye     = true;
            else return false;
        }
        // Both items are required; a grid holding only a compact block returns false.
        return hasCompact && hasDye;
    }

    @Override
    public ItemStack assemble(CraftingInput inv, HolderLookup.Provider registry) {
        ItemStack result = new ItemStack(ModItems.COMPACT_BOX.get());
        for (int i = 0; i < inv.size(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(ModItems.COMPACT_BLOCK.get())) {
                // The box gets the block's stored item and count before it is returned; `break`
                // stops at the first compact block, the only one `matches` allows.
                CompactBlockItem.setStorage(result,
                        CompactBlockItem.getStoredItem(s, registry),
                        CompactBlockItem.getStoredCount(s),
                        registry);
                break;
            }
        }
        return result;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registry) {
        // Nothing here reads the grid, so this result is a bare box with no stored contents.
        return new ItemStack(ModItems.COMPACT_BOX.get());
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        // The first argument to `NonNullList.of` is the list's default element; the list itself
        // holds only the two real ingredients.
        return NonNullList.of(Ingredient.EMPTY,
                Ingredient.of(ModItems.COMPACT_BLOCK.get()),
                Ingredient.of(Items.WHITE_DYE));
    }

    @Override
    public boolean canCraftInDimensions(int w, int h) { return w * h >= 2; }

    @Override
    public RecipeSerializer<?> getSerializer() { return ModRecipes.COMPACT_BOX.get(); }
}
