/*
 * Shapeless recipe that combines one empty compact block with one house core to make a compact
 * storage house. `matches` walks the grid once and keeps one flag per required item, rejecting
 * anything extra or duplicated. `assemble` and `getResultItem` both return a fresh house built
 * from nothing in the inputs, so the rule that the block must be empty is enforced only during
 * matching.
 */
package com.oblelix.recipe;

import com.oblelix.item.CompactBlockItem;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;

public class CompactStorageHouseRecipe extends CustomRecipe {

    public CompactStorageHouseRecipe(CraftingBookCategory category) { super(category); }

    public static RecipeSerializer<CompactStorageHouseRecipe> serializer() {
        return new SimpleCraftingRecipeSerializer<>(CompactStorageHouseRecipe::new);
    }

    @Override
    public boolean matches(CraftingInput inv, Level level) {
        // `hasEmpty` records an accepted empty compact block and `hasCore` a house core; each may
        // be set only once.
        boolean hasEmpty = false, hasCore = false;
        for (int i = 0; i < inv.size(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            if (s.is(ModItems.COMPACT_BLOCK.get())) {
                // The stored item is read with the level's registry access; a compact block that
                // already holds something, or a second compact block, goes to the else and rejects
                // the grid.
                if (!hasEmpty && CompactBlockItem.getStoredItem(s, level.registryAccess()).isEmpty()) {
                    hasEmpty = true; // empty compact block only
                } else return false;
            } else if (s.is(ModItems.HOUSE_CORE.get()) && !hasCore) {
                // A second house core fails the `!hasCore` test and drops to the final else.
                hasCore = true;
            } else return false;
        }
        // Both items must be present; a lone house core returns false.
        return hasEmpty && hasCore;
    }

    @Override
    public ItemStack assemble(CraftingInput inv, HolderLookup.Provider registry) {
        // No data from the compact block or the core is copied into the result.
        return new ItemStack(ModItems.COMPACT_STORAGE_HOUSE.get());
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registry) {
        return new ItemStack(ModItems.COMPACT_STORAGE_HOUSE.get());
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return NonNullList.of(Ingredient.EMPTY,
                Ingredient.of(ModItems.COMPACT_BLOCK.get()),
                Ingredient.of(ModItems.HOUSE_CORE.get()));
    }

    @Override
    public boolean canCraftInDimensions(int w, int h) { return w * h >= 2; }

    @Override
    public RecipeSerializer<?> getSerializer() { return ModRecipes.COMPACT_STORAGE_HOUSE.get(); }
}
