// Stand-in for Minecraft's MultiBufferSource: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
