// Stand-in for Minecraft's ItemProperties: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
