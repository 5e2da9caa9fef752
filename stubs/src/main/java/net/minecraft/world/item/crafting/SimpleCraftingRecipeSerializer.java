// Stand-in for Minecraft's SimpleCraftingRecipeSerializer: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public class SimpleCraftingRecipeSerializer {
}
