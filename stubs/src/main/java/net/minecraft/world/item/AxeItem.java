// Stand-in for Minecraft's AxeItem: only the members the mod calls, written from its callers.
package net.minecraft.world.item;

public class AxeItem {
}
