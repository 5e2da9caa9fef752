// Stand-in for Minecraft's AABB: only the members the mod calls, written from its callers.
package net.minecraft.world.phys;

public class AABB {
}
