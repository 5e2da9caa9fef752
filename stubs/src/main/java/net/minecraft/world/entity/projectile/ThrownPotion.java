// Stand-in for Minecraft's ThrownPotion: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.projectile;

public class ThrownPotion {
}
