// Stand-in for Minecraft's Frog: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal.frog;

public class Frog {
}
