// Stand-in for Minecraft's Tag: only the members the mod calls, written from its callers.
package net.minecraft.nbt;

public interface Tag {
}
