// Stand-in for Minecraft's Ingredient: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public class Ingredient {
}
