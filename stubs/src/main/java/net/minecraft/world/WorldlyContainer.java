// Stand-in for Minecraft's WorldlyContainer: only the members the mod calls, written from its callers.
package net.minecraft.world;

public interface WorldlyContainer {
}
