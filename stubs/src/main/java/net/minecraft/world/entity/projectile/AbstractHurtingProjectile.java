// Stand-in for Minecraft's AbstractHurtingProjectile: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.projectile;

public abstract class AbstractHurtingProjectile {
}
