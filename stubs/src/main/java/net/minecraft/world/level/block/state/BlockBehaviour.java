// Stand-in for Minecraft's BlockBehaviour: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
}
