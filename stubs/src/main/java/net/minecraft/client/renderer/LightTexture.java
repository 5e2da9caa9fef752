// Stand-in for Minecraft's LightTexture: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer;

public final class LightTexture {
    public static final int FULL_BRIGHT = 15728880;

    private LightTexture() {
    }

}
