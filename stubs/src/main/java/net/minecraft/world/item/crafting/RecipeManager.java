// Stand-in for Minecraft's RecipeManager: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public class RecipeManager {
}
