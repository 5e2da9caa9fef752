// Stand-in for Minecraft's ChunkAccess: only the members the mod calls, written from its callers.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
