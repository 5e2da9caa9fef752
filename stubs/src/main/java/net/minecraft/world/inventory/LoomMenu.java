// Stand-in for Minecraft's LoomMenu: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

public class LoomMenu {
}
