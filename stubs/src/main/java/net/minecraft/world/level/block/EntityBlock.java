// Stand-in for Minecraft's EntityBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
