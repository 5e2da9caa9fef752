// Stand-in for Minecraft's AbstractSkeleton: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.monster;

public abstract class AbstractSkeleton {
}
