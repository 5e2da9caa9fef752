// Stand-in for Minecraft's BarrelBlockEntity: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.entity;

public class BarrelBlockEntity {
}
