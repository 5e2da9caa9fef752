// Stand-in for Minecraft's Direction: only the members the mod calls, written from its callers.
package net.minecraft.core;

public enum Direction {
}
