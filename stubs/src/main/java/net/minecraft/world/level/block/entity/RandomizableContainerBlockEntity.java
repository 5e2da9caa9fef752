// Stand-in for Minecraft's RandomizableContainerBlockEntity: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.entity;

public abstract class RandomizableContainerBlockEntity {
}
