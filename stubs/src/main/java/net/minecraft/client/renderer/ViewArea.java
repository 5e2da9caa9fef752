// Stand-in for Minecraft's ViewArea: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer;

public class ViewArea {
}
