// Stand-in for Minecraft's WorldBorder: only the members the mod calls, written from its callers.
package net.minecraft.world.level.border;

public class WorldBorder {
}
