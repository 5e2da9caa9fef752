// Stand-in for Minecraft's ItemEntity: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
