// Stand-in for Minecraft's ChunkMap: only the members the mod calls, written from its callers.
package net.minecraft.server.level;

public class ChunkMap {
}
