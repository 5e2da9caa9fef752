// Stand-in for Minecraft's CustomRecipe: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public abstract class CustomRecipe {
}
