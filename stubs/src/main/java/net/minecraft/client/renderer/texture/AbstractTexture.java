// Stand-in for Minecraft's AbstractTexture: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
