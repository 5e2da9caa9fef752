// Stand-in for Minecraft's ShapedRecipe: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public class ShapedRecipe {
}
