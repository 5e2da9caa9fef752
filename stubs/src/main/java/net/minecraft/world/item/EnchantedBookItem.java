// Stand-in for Minecraft's EnchantedBookItem: only the members the mod calls, written from its callers.
package net.minecraft.world.item;

public class EnchantedBookItem {
}
