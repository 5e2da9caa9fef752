// Stand-in for Minecraft's RegistryAccess: only the members the mod calls, written from its callers.
package net.minecraft.core;

public interface RegistryAccess {
}
