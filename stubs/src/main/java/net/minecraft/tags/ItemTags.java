// Stand-in for Minecraft's ItemTags: only the members the mod calls, written from its callers.
package net.minecraft.tags;

public class ItemTags {
}
