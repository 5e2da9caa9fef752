// Stand-in for Minecraft's BundleItem: only the members the mod calls, written from its callers.
package net.minecraft.world.item;

public class BundleItem {
}
