// Stand-in for Minecraft's CraftingBookCategory: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
}
