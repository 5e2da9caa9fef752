// Stand-in for Minecraft's RecipeHolder: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public class RecipeHolder<T extends Recipe<?>> {
}
