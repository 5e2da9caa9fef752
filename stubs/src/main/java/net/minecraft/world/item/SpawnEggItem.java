// Stand-in for Minecraft's SpawnEggItem: only the members the mod calls, written from its callers.
package net.minecraft.world.item;

public class SpawnEggItem {
}
