// Stand-in for Minecraft's SimpleJsonResourceReloadListener: only the members the mod calls, written from its callers.
package net.minecraft.server.packs.resources;

public abstract class SimpleJsonResourceReloadListener {
}
