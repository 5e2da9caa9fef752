// Stand-in for Minecraft's BaseContainerBlockEntity: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.entity;

public abstract class BaseContainerBlockEntity {
}
