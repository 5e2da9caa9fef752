// Stand-in for Minecraft's TextureManager: only the members the mod calls, written from its callers. Holds registered textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    public ResourceLocation register(String name, DynamicTexture texture) {
        int count = prefixCounts.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + count);
        register(id, texture);
        return id;
    }

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        // Returns null for an unknown id; Minecraft instead loads that id as a new texture and
        // never returns null.
        return textures.get(id);
    }

    public void release(ResourceLocation id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }
}
