// Stand-in for Minecraft's TextureAtlas: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
