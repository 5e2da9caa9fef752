// Stand-in for Minecraft's UseAnim: only the members the mod calls, written from its callers.
package net.minecraft.world.item;

public enum UseAnim {
}
