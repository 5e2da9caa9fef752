// Stand-in for Minecraft's HopperBlockEntity: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.entity;

public class HopperBlockEntity {
}
