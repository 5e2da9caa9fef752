// Stand-in for Minecraft's ItemCost: only the members the mod calls, written from its callers.
package net.minecraft.world.item.trading;

public class ItemCost {
}
