// Stand-in for Minecraft's NonNullList: only the members the mod calls, written from its callers.
package net.minecraft.core;

public class NonNullList<E> {
}
