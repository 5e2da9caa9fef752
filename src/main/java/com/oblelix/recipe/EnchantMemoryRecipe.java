/*
 * 3×3 recipe: an enchant memory item in the centre, surrounded by eight enchanted books that all
 * store identical enchantments, gives one copy of the centre item with those enchantments applied
 * as its own. `matches` and `assemble` both call `findEnchantments`, which returns the shared
 * enchantment set, or null when the layout fails. The check therefore runs again at assembly, and
 * a grid that stopped matching yields an empty stack.
 */
package com.oblelix.recipe;

import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

public class EnchantMemoryRecipe extends CustomRecipe {
    /**
     * In a 3×3 grid read row by row, index 4 is row 1, column 1, which is the middle slot.
     */
    private static final int CENTER_SLOT = 4;

    public EnchantMemoryRecipe(CraftingBookCategory category) { super(category); }

    public static RecipeSerializer<EnchantMemoryRecipe> serializer() {
        return new SimpleCraftingRecipeSerializer<>(EnchantMemoryRecipe::new);
    }

    @Override
    public boolean matches(CraftingInput inv, Level level) {
        return findEnchantments(inv) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput inv, HolderLookup.Provider registry) {
        ItemEnchantments enchantments = findEnchantments(inv);
        // If the grid no longer fits the pattern, nothing is produced.
        if (enchantments == null) return ItemStack.EMPTY;

        // `copyWithCount` keeps the centre item's existing components but forces the count to 1;
        // the books' stored enchantments are then written as the item's regular `ENCHANTMENTS`
        // component, replacing any it had before.
        ItemStack result = inv.getItem(CENTER_SLOT).copyWithCount(1);
        result.set(DataComponents.ENCHANTMENTS, enchantments);
        return result;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registry) {
        return new ItemStack(ModItems.ENCHANT_MEMORY.get());
    }

    @Override
    public boolean canCraftInDimensions(int w, int h) {
        // The recipe fits only an exact 3×3 grid, which keeps `CENTER_SLOT` at the middle.
        return w == 3 && h == 3;
    }

    @Override
    public RecipeSerializer<?> getSerializer() { return ModRecipes.ENCHANT_MEMORY.get(); }

    private static ItemEnchantments findEnchantments(CraftingInput inv) {
        // The exact-size check comes first, so index 4 is known to be the centre before it is
        // read.
        if (inv.width() != 3 || inv.height() != 3 || !inv.getItem(CENTER_SLOT).is(ModItems.ENCHANT_MEMORY.get()))
            return null;

        ItemEnchantments found = null;
        for (int i = 0; i < inv.size(); i++) {
            if (i == CENTER_SLOT) continue;
            ItemStack stack = inv.getItem(i);
            // All eight outer slots must hold enchanted books; an empty slot fails here too.
            if (!stack.is(Items.ENCHANTED_BOOK)) return null;

            ItemEnchantments enchantments = stack.getOrDefault(
                    DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
            // A book whose stored enchantments are missing (the default is `EMPTY`) or empty
            // rejects the grid.
            if (enchantments.isEmpty()) return null;
            // The first book sets the reference and each later book must equal it exactly, so two
            // books with the same enchantment at different levels do not match.
            if (found == null) found = enchantments;
            else if (!found.equals(enchantments)) return null;
        }
        return found;
    }
}
