// Stand-in for Minecraft's ContainerHelper: only the members the mod calls, written from its callers.
package net.minecraft.world;

public class ContainerHelper {
}
