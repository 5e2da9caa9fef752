// Stand-in for Minecraft's HolderLookup: only the members the mod calls, written from its callers.
package net.minecraft.core;

public interface HolderLookup {
}
