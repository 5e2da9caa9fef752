// Stand-in for Minecraft's Enchantments: only the members the mod calls, written from its callers.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
