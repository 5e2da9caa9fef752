// Stand-in for Minecraft's TextureAtlasSprite: only the members the mod calls, written from its callers. Each sprite spans its whole atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name) {
        this.atlasLocation = atlasLocation;
        this.name = name;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public ResourceLocation name() {
        return name;
    }

    public float getU0() { return 0.0F; }
    public float getU1() { return 1.0F; }
    public float getV0() { return 0.0F; }
    public float getV1() { return 1.0F; }
}
