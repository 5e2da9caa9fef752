// Stand-in for Minecraft's ItemDisplayContext: only the members the mod calls, written from its callers.
package net.minecraft.world.item;

public enum ItemDisplayContext {
}
