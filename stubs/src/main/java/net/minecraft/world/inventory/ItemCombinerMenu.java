// Stand-in for Minecraft's ItemCombinerMenu: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

public abstract class ItemCombinerMenu {
}
