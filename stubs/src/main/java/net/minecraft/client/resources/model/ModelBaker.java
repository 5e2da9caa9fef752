// Stand-in for Minecraft's ModelBaker (with NeoForge's sprite-getter bake): bakes another model file during a model's bake; only the members the mod calls, written from its callers.
package net.minecraft.client.resources.model;

import java.util.function.Function;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public interface ModelBaker {
    BakedModel bake(ResourceLocation location, ModelState state, Function<Material, TextureAtlasSprite> sprites);
}
