// Stand-in for Minecraft's RecipeSerializer: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T extends Recipe<?>> {
}
