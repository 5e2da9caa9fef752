// Stand-in for Minecraft's LargeFireball: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.projectile;

public class LargeFireball {
}
