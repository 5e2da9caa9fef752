// Stand-in for Minecraft's PotionContents: only the members the mod calls, written from its callers.
package net.minecraft.world.item.alchemy;

public class PotionContents {
}
