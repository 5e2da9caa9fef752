// Stand-in for Minecraft's Mirror: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public enum Mirror {
}
