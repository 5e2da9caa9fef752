// Stand-in for Minecraft's RenderStateShard: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
}
