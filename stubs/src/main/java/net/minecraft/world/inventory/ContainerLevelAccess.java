// Stand-in for Minecraft's ContainerLevelAccess: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

public interface ContainerLevelAccess {
}
