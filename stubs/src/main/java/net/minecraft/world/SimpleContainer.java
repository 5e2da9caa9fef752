// Stand-in for Minecraft's SimpleContainer: only the members the mod calls, written from its callers.
package net.minecraft.world;

public class SimpleContainer {
}
