// Stand-in for Minecraft's EndTag: only the members the mod calls, written from its callers.
package net.minecraft.nbt;

public class EndTag {
}
