// Stand-in for Minecraft's Containers: only the members the mod calls, written from its callers.
package net.minecraft.world;

public class Containers {
}
