// Stand-in for Minecraft's CartographyTableMenu: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

public class CartographyTableMenu {
}
