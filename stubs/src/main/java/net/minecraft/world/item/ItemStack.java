// Stand-in for Minecraft's ItemStack: only the members the mod calls, written from its callers.
package net.minecraft.world.item;

public class ItemStack {
}
