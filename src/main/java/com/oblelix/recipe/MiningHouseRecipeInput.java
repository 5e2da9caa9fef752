/*
 * Two-slot recipe input holding a top and a bottom stack, which `MiningHouseRecipe` tests against
 * its two ingredients.
 */
package com.oblelix.recipe;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

public record MiningHouseRecipeInput(ItemStack top, ItemStack bottom) implements RecipeInput {
    @Override
    public ItemStack getItem(int index) {
        return switch (index) {
            case 0 -> top;
            case 1 -> bottom;
            // Any index other than 0 or 1 throws; `size` reports 2, so loops bounded by it stay in
            // range.
            default -> throw new IllegalArgumentException("No mining-house item for index " + index);
        };
    }

    @Override
    public int size() {
        return 2;
    }
}
