// Stand-in for Minecraft's DynamicTexture: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
