// Stand-in for Minecraft's EntityType: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
}
