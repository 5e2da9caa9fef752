// Stand-in for Minecraft's EnchantmentInstance: only the members the mod calls, written from its callers.
package net.minecraft.world.item.enchantment;

public class EnchantmentInstance {
}
