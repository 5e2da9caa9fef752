// Stand-in for Minecraft's Holder: only the members the mod calls, written from its callers.
package net.minecraft.core;

public interface Holder<T> {
}
