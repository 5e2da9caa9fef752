// Stand-in for Minecraft's ItemRenderer: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
