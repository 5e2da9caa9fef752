// Stand-in for Minecraft's NumericTag: only the members the mod calls, written from its callers.
package net.minecraft.nbt;

public abstract class NumericTag {
}
