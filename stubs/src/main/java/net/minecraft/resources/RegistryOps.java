// Stand-in for Minecraft's RegistryOps: only the members the mod calls, written from its callers.
package net.minecraft.resources;

public class RegistryOps {
}
