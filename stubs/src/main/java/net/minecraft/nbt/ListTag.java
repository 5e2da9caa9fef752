// Stand-in for Minecraft's ListTag: only the members the mod calls, written from its callers.
package net.minecraft.nbt;

public class ListTag {
}
