// Stand-in for Minecraft's Recipe: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public interface Recipe<T extends RecipeInput> {
}
