// Stand-in for Minecraft's ResourceKey: only the members the mod calls, written from its callers.
package net.minecraft.resources;

public class ResourceKey<T> {
}
