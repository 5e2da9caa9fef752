// Stand-in for Minecraft's RecipeType: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
}
