// Stand-in for Minecraft's StonecutterMenu: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

public class StonecutterMenu {
}
