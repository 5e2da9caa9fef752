// Stand-in for Minecraft's StringTag: only the members the mod calls, written from its callers.
package net.minecraft.nbt;

public class StringTag {
}
