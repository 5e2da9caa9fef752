// Stand-in for Minecraft's DyeColor: only the members the mod calls, written from its callers.
package net.minecraft.world.item;

public enum DyeColor {
}
