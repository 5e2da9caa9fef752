// Stand-in for Minecraft's CraftingRecipe: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe {
}
