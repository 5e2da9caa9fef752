// Stand-in for Minecraft's BakedQuad: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public record BakedQuad(int[] getVertices, int getTintIndex, Direction getDirection, TextureAtlasSprite getSprite, boolean isShade) {
}
