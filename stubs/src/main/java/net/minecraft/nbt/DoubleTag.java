// Stand-in for Minecraft's DoubleTag: only the members the mod calls, written from its callers.
package net.minecraft.nbt;

public class DoubleTag {
}
