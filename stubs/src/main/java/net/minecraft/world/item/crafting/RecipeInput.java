// Stand-in for Minecraft's RecipeInput: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public interface RecipeInput {
}
