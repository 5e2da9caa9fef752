// Stand-in for Minecraft's Recipe: matching, assembling and the serializer/type a recipe belongs to.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    boolean canCraftInDimensions(int width, int height);

    ItemStack getResultItem(HolderLookup.Provider registries);

    /** Each input stack's crafting remainder (e.g. a bucket for a milk bucket), EMPTY otherwise. */
    default NonNullList<ItemStack> getRemainingItems(T input) {
        NonNullList<ItemStack> out = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < out.size(); i++) {
            var item = input.getItem(i).getItem();
            if (item.hasCraftingRemainingItem()) out.set(i, new ItemStack(item.getCraftingRemainingItem()));
        }
        return out;
    }

    default NonNullList<Ingredient> getIngredients() { return NonNullList.create(); }

    default boolean isSpecial() { return false; }

    default String getGroup() { return ""; }

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();
}
