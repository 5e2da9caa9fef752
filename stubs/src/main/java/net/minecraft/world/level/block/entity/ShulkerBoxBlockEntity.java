// Stand-in for Minecraft's ShulkerBoxBlockEntity: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.entity;

public class ShulkerBoxBlockEntity {
}
