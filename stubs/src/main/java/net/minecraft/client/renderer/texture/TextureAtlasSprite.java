// Stand-in for Minecraft's TextureAtlasSprite: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
