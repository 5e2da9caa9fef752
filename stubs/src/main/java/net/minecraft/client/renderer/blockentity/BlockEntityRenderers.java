// Stand-in for Minecraft's BlockEntityRenderers: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderers {
}
