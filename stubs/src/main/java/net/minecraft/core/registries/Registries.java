// Stand-in for Minecraft's Registries: only the members the mod calls, written from its callers.
package net.minecraft.core.registries;

public class Registries {
}
