// Stand-in for Minecraft's TextureSheetParticle: only the members the mod calls, written from its callers.
package net.minecraft.client.particle;

public abstract class TextureSheetParticle {
}
