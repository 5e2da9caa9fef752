// Stand-in for Minecraft's ServerChunkCache: only the members the mod calls, written from its callers.
package net.minecraft.server.level;

public class ServerChunkCache {
}
