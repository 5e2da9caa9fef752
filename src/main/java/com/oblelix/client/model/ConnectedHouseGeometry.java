package com.oblelix.client.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.oblelix.block.HousePaintVariant;
import com.oblelix.block.HousePainting;
import com.oblelix.blockentity.CartographyHouseBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;

/**
 * Geometry of the painted houses' bodies ("loader": "oblelix:connected_house"). The body is one of
 * the four standalone models block/house_base_<paint>_{full,left_none,right_none,both_none}: the
 * paint comes from the block state, and a side wall is left out where a cartography house and the
 * house it is linked to stand side by side, so the pair reads as one building. Seen from the
 * front, the left side is facing.getClockWise(). A link change resends the block
 * (HouseConnection), which asks for the model data again.
 */
public final class ConnectedHouseGeometry implements IUnbakedGeometry<ConnectedHouseGeometry> {
    private static final ModelProperty<Integer> CONNECTION = new ModelProperty<>();

    private ConnectedHouseGeometry() {
    }

    /**
     * Bakes to a model that picks the standalone body per block; every body registered in
     * ModelEvent.RegisterAdditional is baked here through the baker.
     */
    @Override
    public BakedModel bake(IGeometryBakingContext context, ModelBaker baker, Function<Material, TextureAtlasSprite> spriteGetter,
                           ModelState modelState, ItemOverrides overrides) {
        Map<ResourceLocation, BakedModel> bodies = new HashMap<>();
        for (HousePaintVariant paint : HousePaintVariant.values()) {
            for (int connection = 0; connection < 4; connection++) {
                ResourceLocation location = modelLocation(paint, connection);
                bodies.put(location, baker.bake(location, modelState, spriteGetter));
            }
        }
        return new Baked(bodies::get);
    }

    /**
     * 0 full, 1 left side open, 2 right side open, 3 both open: the same numbering as the
     * standalone model registration.
     */
    private static int connection(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return 0;
        }
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        boolean left = isLinked(level, pos, facing.getClockWise());
        boolean right = isLinked(level, pos, facing.getCounterClockWise());
        if (left && right) {
            return 3;
        }
        return left ? 1 : right ? 2 : 0;
    }

    /**
     * Linked either way round: this house is a cartography house targeting the neighbour, or the
     * neighbour is one targeting this house. Appearance links count while a mode is stored, even
     * without a villager.
     */
    private static boolean isLinked(BlockAndTintGetter level, BlockPos pos, Direction side) {
        BlockPos neighbour = pos.relative(side);
        return level.getBlockEntity(pos) instanceof CartographyHouseBlockEntity self
                && neighbour.equals(self.getLinkedTargetForAppearance())
                || level.getBlockEntity(neighbour) instanceof CartographyHouseBlockEntity other
                && pos.equals(other.getLinkedTargetForAppearance());
    }

    private static ResourceLocation modelLocation(HousePaintVariant paint, int connection) {
        String suffix = switch (connection) {
            case 0 -> "_full";
            case 1 -> "_left_none";
            case 2 -> "_right_none";
            default -> "_both_none";
        };
        return ResourceLocation.fromNamespaceAndPath("oblelix", "block/house_base_" + paint.getSerializedName() + suffix);
    }

    /**
     * The model file carries nothing beyond the loader id: everything else comes from the block
     * state and the neighbours.
     */
    public static final class Loader implements IGeometryLoader<ConnectedHouseGeometry> {
        public static final Loader INSTANCE = new Loader();

        private Loader() {
        }

        @Override
        public ConnectedHouseGeometry read(JsonObject jsonObject, JsonDeserializationContext deserializationContext) {
            return new ConnectedHouseGeometry();
        }
    }

    private record Baked(Function<ResourceLocation, BakedModel> standaloneModels) implements BakedModel {
        private BakedModel body(@Nullable BlockState state, ModelData data) {
            HousePaintVariant paint = state != null && state.hasProperty(HousePainting.PAINT)
                    ? state.getValue(HousePainting.PAINT)
                    : HousePaintVariant.OAK;
            Integer connection = data.get(CONNECTION);
            return standaloneModels.apply(modelLocation(paint, connection == null ? 0 : connection));
        }

        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
            return ModelData.builder().with(CONNECTION, connection(level, pos, state)).build();
        }

        /**
         * A camouflaged house's block-entity renderer draws the camouflage block in its place.
         */
        private static boolean camouflaged(@Nullable BlockState state) {
            return state != null && state.hasProperty(HousePainting.CAMOUFLAGED) && state.getValue(HousePainting.CAMOUFLAGED);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return camouflaged(state) ? List.of() : body(state, ModelData.EMPTY).getQuads(state, side, random);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                        RenderType renderType) {
            return camouflaged(state) ? List.of() : body(state, data).getQuads(state, side, random, data, renderType);
        }

        @Override
        public List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            return body(state, data).getRenderTypes(state, random, data);
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return body(null, ModelData.EMPTY).getParticleIcon();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return body(null, ModelData.EMPTY).useAmbientOcclusion();
        }

        @Override
        public boolean isGui3d() {
            return body(null, ModelData.EMPTY).isGui3d();
        }

        @Override
        public boolean usesBlockLight() {
            return body(null, ModelData.EMPTY).usesBlockLight();
        }

        @Override
        public boolean isCustomRenderer() {
            return body(null, ModelData.EMPTY).isCustomRenderer();
        }

        @Override
        public ItemTransforms getTransforms() {
            return body(null, ModelData.EMPTY).getTransforms();
        }

        @Override
        public ItemOverrides getOverrides() {
            return body(null, ModelData.EMPTY).getOverrides();
        }
    }
}
