// Stand-in for Minecraft's ResourceManager: only the members the mod calls, written from its callers.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
