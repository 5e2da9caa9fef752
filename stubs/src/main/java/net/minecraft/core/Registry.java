// Stand-in for Minecraft's Registry: only the members the mod calls, written from its callers.
package net.minecraft.core;

public interface Registry<T> {
}
