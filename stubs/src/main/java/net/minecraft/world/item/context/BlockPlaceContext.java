// Stand-in for Minecraft's BlockPlaceContext: only the members the mod calls, written from its callers.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
