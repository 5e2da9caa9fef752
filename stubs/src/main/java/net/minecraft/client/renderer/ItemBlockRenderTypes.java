// Stand-in for Minecraft's ItemBlockRenderTypes: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
}
