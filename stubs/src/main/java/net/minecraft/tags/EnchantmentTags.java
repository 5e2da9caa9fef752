// Stand-in for Minecraft's EnchantmentTags: only the members the mod calls, written from its callers.
package net.minecraft.tags;

public class EnchantmentTags {
}
