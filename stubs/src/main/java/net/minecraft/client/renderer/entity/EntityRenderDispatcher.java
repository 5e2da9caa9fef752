// Stand-in for Minecraft's EntityRenderDispatcher: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
