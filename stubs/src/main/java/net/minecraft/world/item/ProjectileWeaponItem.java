// Stand-in for Minecraft's ProjectileWeaponItem: only the members the mod calls, written from its callers.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem {
}
