// Stand-in for Minecraft's BakedModel: only the members the mod calls, written from its callers.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
    /**
     * Minecraft leaves getQuads, getParticleIcon and the flag, transform and override getters
     * abstract; this stub gives them constant defaults, such as no quads and a null icon.
     */
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return List.of();
    }

    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        return getQuads(state, side, random);
    }

    default TextureAtlasSprite getParticleIcon() {
        return null;
    }

    default boolean useAmbientOcclusion() { return true; }

    default boolean isGui3d() { return false; }

    default boolean usesBlockLight() { return true; }

    default boolean isCustomRenderer() { return false; }

    default ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }

    default ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }

    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }

    default List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return List.of(RenderType.solid());
    }
}
