// Stand-in for Minecraft's ChunkTrackingView: only the members the mod calls, written from its callers.
package net.minecraft.server.level;

public interface ChunkTrackingView {
}
