// Stand-in for Minecraft's Mob: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
}
