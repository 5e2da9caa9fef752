// Stand-in for Minecraft's Rotation: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public enum Rotation {
}
