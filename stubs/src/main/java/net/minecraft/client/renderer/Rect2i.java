// Stand-in for Minecraft's Rect2i: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer;

public class Rect2i {
}
