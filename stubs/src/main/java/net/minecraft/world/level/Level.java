// Stand-in for Minecraft's Level: only the members the mod calls, written from its callers.
package net.minecraft.world.level;

public abstract class Level {
}
