// Stand-in for Minecraft's HolderSet: only the members the mod calls, written from its callers.
package net.minecraft.core;

public interface HolderSet<T> {
}
