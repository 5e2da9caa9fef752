// Stand-in for Minecraft's MenuProvider: only the members the mod calls, written from its callers.
package net.minecraft.world;

public interface MenuProvider {
}
