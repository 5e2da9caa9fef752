// Stand-in for Minecraft's TagKey: only the members the mod calls, written from its callers.
package net.minecraft.tags;

public class TagKey<T> {
}
