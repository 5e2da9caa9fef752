// Stand-in for Minecraft's Vec3: only the members the mod calls, written from its callers.
package net.minecraft.world.phys;

public class Vec3 {
}
