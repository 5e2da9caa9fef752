// Stand-in for Minecraft's DyeItem: only the members the mod calls, written from its callers.
package net.minecraft.world.item;

public class DyeItem {
}
