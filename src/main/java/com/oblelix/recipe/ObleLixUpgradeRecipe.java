/*
 * Shaped recipe that raises a villager house item's level by one. The top row must be three logs,
 * the middle row plank, house, plank, and the bottom row three smooth stone. `matches` checks this
 * layout and requires the house's level, read through `ObleLixData`, to be below 3. `assemble`
 * re-reads the centre, copies it at count 1 and writes the level plus one, so repeated upgrades
 * stop at level 3.
 */
package com.oblelix.recipe;

import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModRecipes;
import com.oblelix.util.ObleLixData;

import net.minecraft.core.HolderLookup;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;

public class ObleLixUpgradeRecipe extends CustomRecipe {

    public ObleLixUpgradeRecipe(CraftingBookCategory category) {
        super(category);
    }

    public static RecipeSerializer<ObleLixUpgradeRecipe> serializer() {
        return new SimpleCraftingRecipeSerializer<>(ObleLixUpgradeRecipe::new);
    }

    @Override
    public boolean matches(CraftingInput inv, Level level) {
        // A grid smaller than 3×3 cannot hold the pattern.
        if (inv.width() < 3 || inv.height() < 3) return false;

        for (int i = 0; i < inv.size(); i++) {
            // Every slot from index 9 onward must be empty.
            if (i >= 9 && !inv.getItem(i).isEmpty()) {
                return false;
            }
        }

        // Slots 0–2 form the top row, 3–5 the middle row and 6–8 the bottom row.
        ItemStack s0 = inv.getItem(0);
        ItemStack s1 = inv.getItem(1);
        ItemStack s2 = inv.getItem(2);
        ItemStack s3 = inv.getItem(3);
        ItemStack s4 = inv.getItem(4);
        ItemStack s5 = inv.getItem(5);
        ItemStack s6 = inv.getItem(6);
        ItemStack s7 = inv.getItem(7);
        ItemStack s8 = inv.getItem(8);

        if (!isLog(s0) || !isLog(s1) || !isLog(s2)) return false;

        if (!isPlank(s3) || !isHouse(s4) || !isPlank(s5)) return false;

        if (!isSmoothStone(s6) || !isSmoothStone(s7) || !isSmoothStone(s8)) return false;

        int currentLevel = ObleLixData.getLevel(s4);
        // A house at level 0, 1 or 2 matches; a house already at level 3 does not.
        return currentLevel < 3;
    }

    @Override
    public ItemStack assemble(CraftingInput inv, HolderLookup.Provider registry) {
        ItemStack center = inv.getItem(4);
        if (!isHouse(center)) return ItemStack.EMPTY;

        int oldLevel = ObleLixData.getLevel(center);
        // The cap is checked again here, so assembly never goes past level 3 even for a grid that
        // was not matched first.
        if (oldLevel >= 3) return ItemStack.EMPTY;

        // The copy keeps the house's other data; a count of 1 means a stacked house still yields a
        // single upgraded house.
        ItemStack result = center.copy();
        result.setCount(1);
        // For example, a house at level 2 comes out at level 3.
        ObleLixData.setLevel(result, oldLevel + 1);

        return result;
    }

    @Override
    public boolean canCraftInDimensions(int w, int h) {
        return w >= 3 && h >= 3;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.VILLAGER_HOUSE_UPGRADE.get();
    }

    private static boolean isHouse(ItemStack stack) {
        return stack.is(ModItems.VILLAGER_HOUSE.get());
    }

    private static boolean isLog(ItemStack stack) {
        // Empty stacks are rejected before the tag test, so a blank slot never counts as a log;
        // the plank and smooth stone checks below work the same way.
        return !stack.isEmpty() && stack.is(ItemTags.LOGS);
    }

    private static boolean isPlank(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ItemTags.PLANKS);
    }

    private static boolean isSmoothStone(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.SMOOTH_STONE);
    }
}
