// Stand-in for Minecraft's InventoryMenu: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

public class InventoryMenu {
}
