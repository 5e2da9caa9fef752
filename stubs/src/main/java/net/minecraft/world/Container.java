// Stand-in for Minecraft's Container: only the members the mod calls, written from its callers.
package net.minecraft.world;

public interface Container {
}
