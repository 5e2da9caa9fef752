/*
 * Draws a small farm scene inside a farming house, turned to the block's facing, unless the
 * camouflage renderer draws the block instead, and then hands off to the parent renderer. The item
 * in the first input slot picks the ground: a translucent water box for water-surface crops,
 * rooted dirt for hanging crops, and otherwise sand, end stone or wet farmland. Kelp is drawn as
 * two crossed textured quads inside a water column. Other inputs draw the preview crop states that
 * CropAnalyzer supplies, and detailed berries also draw a cached preview block entity. Every piece
 * shares the single rotation that renderFarmDisplay pushes, so each helper pushes and pops only
 * its own local offset and scale.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.oblelix.block.WorkHouseBlock;
import com.oblelix.blockentity.FarmingHouseBlockEntity;
import com.oblelix.blockentity.WorkHouseBlockEntity;
import com.oblelix.production.CropAnalyzer;
import com.oblelix.production.ProductionExtensionRegistry;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

public class FarmingHouseBlockEntityRenderer extends WorkHouseBlockEntityRenderer<FarmingHouseBlockEntity> {
    /**
     * Scene origin and scale in block units: a 0.375-wide cube at x 0.3125 reaches x 0.6875, and
     * at z 0.125 it reaches z 0.5, which are the same bounds hard-coded in renderKelp and
     * renderWaterVolume.
     */
    private static final float DISPLAY_X = 0.3125F;
    private static final float FARMLAND_Y = 0.125F;
    private static final float CROP_Y = 0.1875F;
    private static final float DISPLAY_Z = 0.125F;
    private static final float DISPLAY_SCALE = 0.375F;

    /**
     * Vertical scales for the soil slab: farmland's model is 15/16 of a block tall, so 15/16 ×
     * 0.0667 ≈ 0.0625, the same slab height that full-height sand or end stone get from 0.0625;
     * the slab then runs from 0.125 up to CROP_Y.
     */
    private static final float FARMLAND_HEIGHT_SCALE = 0.06666667F;
    private static final float SAND_HEIGHT_SCALE = 0.0625F;
    /**
     * Water tint used when the block entity has no level to sample a biome from.
     */
    private static final int PLAINS_WATER_COLOR = 0x3F76E4;

    private final Minecraft minecraft;
    /**
     * One preview block entity per berry block, created lazily and shared by every house this
     * renderer draws; this code never clears it.
     */
    private final Map<Block, BlockEntity> berryPreviews = new HashMap<>();

    public FarmingHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
        this.minecraft = Minecraft.getInstance();
    }

    @Override
    public void render(FarmingHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // A true result means the camouflage renderer has drawn the block, so neither the scene
        // nor the parent's rendering runs.
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        renderFarmDisplay(blockEntity, poseStack, bufferSource, packedLight, packedOverlay);
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    private void renderFarmDisplay(FarmingHouseBlockEntity blockEntity, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction direction = blockEntity.getBlockState().getValue(WorkHouseBlock.FACING);
        // Translating to the block centre, rotating about Y and translating back turns the scene
        // in place; for example, EAST gives 270 degrees.
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(getModelRotation(direction)));
        poseStack.translate(-0.5F, 0.0F, -0.5F);
        // Only the first input slot decides what is shown.
        ItemStack input = blockEntity.getItem(WorkHouseBlockEntity.INPUT_SLOT_START);
        boolean sand = isSandCrop(input);
        boolean chorus = isChorusCrop(input);
        ProductionExtensionRegistry.CropDisplayType displayType = ProductionExtensionRegistry.getCropDisplayType(input);
        // A water-surface crop gets a water box in place of soil, spanning the same 0.125 to
        // 0.1875 band as the soil slab.
        if (displayType == ProductionExtensionRegistry.CropDisplayType.WATER_SURFACE) {
            renderWaterVolume(blockEntity, poseStack, bufferSource, packedLight, packedOverlay,
                    FARMLAND_Y, CROP_Y);
        } else if (displayType == ProductionExtensionRegistry.CropDisplayType.HANGING) {
            // A hanging crop gets a rooted dirt slab at y 0.5625, which is a full cube scaled to
            // 0.0625 tall, so its top is at 0.625.
            renderGroundBlock(Blocks.ROOTED_DIRT.defaultBlockState(), poseStack, bufferSource, packedLight, packedOverlay,
                    0.5625F, SAND_HEIGHT_SCALE);
        } else {
            // Sand takes priority over end stone; kelp counts as a sand crop. Farmland is given
            // moisture 7, the wettest state.
            BlockState farmland = sand ? Blocks.SAND.defaultBlockState()
                    : (chorus ? Blocks.END_STONE.defaultBlockState()
                    : Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7));
            renderGroundBlock(farmland, poseStack, bufferSource, packedLight, packedOverlay, FARMLAND_Y,
                    sand || chorus ? SAND_HEIGHT_SCALE : FARMLAND_HEIGHT_SCALE);
        }
        // Kelp has no preview crop state here, so its quads are built by hand.
        if (input.is(Items.KELP)) {
            renderKelp(blockEntity, poseStack, bufferSource, packedLight, packedOverlay);
        } else {
            // Berry details are drawn only when a lower crop state exists.
            CropAnalyzer.getPreviewCropState(input).ifPresent(state -> {
                renderCrop(state, poseStack, bufferSource, packedLight, packedOverlay);
                renderBerryDetails(blockEntity, input, state, poseStack, bufferSource, packedLight, packedOverlay);
            });
            // The upper state sits at 0.5625 = CROP_Y + DISPLAY_SCALE (0.1875 + 0.375), directly
            // on top of the lower crop.
            CropAnalyzer.getPreviewUpperCropState(input).ifPresent(state ->
                    renderCrop(state, poseStack, bufferSource, packedLight, packedOverlay, 0.5625F));
        }
        // The translucent water is drawn after the kelp so that it layers over it.
        if (input.is(Items.KELP)) renderWater(blockEntity, poseStack, bufferSource, packedLight, packedOverlay);
        // Undoes the facing rotation pushed at the start.
        poseStack.popPose();
    }

    /**
     * Renders a detailed berry's block entity through the dispatcher's renderItem at the crop
     * position. It returns early for inputs that are not detailed berries, for a house with no
     * level, and for blocks that have no block entity.
     */
    private void renderBerryDetails(FarmingHouseBlockEntity house, ItemStack input, BlockState state,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (!ProductionExtensionRegistry.isDetailedBerry(input) || house.getLevel() == null
                || !(state.getBlock() instanceof EntityBlock entityBlock)) {
            return;
        }
        // Keyed by block. If the factory returns null, computeIfAbsent stores no mapping, so the
        // factory runs again on the next frame.
        BlockEntity preview = berryPreviews.computeIfAbsent(state.getBlock(), block -> {
            BlockEntity entity = entityBlock.newBlockEntity(BlockPos.ZERO, state);
            if (entity == null) return null;
            entity.setLevel(house.getLevel());
            // Let the preview fill in its displayed yields when the block entity supports it
            try { entity.getClass().getMethod("generateSimpleYields").invoke(entity); }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) { }
            return entity;
        });
        if (preview == null) return;
        // The cache is shared across houses, so the level is set again to the current house's
        // level before each render.
        preview.setLevel(house.getLevel());
        poseStack.pushPose();
        poseStack.translate(DISPLAY_X, CROP_Y, DISPLAY_Z);
        poseStack.scale(DISPLAY_SCALE, DISPLAY_SCALE, DISPLAY_SCALE);
        minecraft.getBlockEntityRenderDispatcher().renderItem(preview, poseStack, bufferSource,
                packedLight, packedOverlay);
        poseStack.popPose();
    }

    /**
     * Draws a full block scaled to scaleY in height at the scene's x/z footprint, with its base at
     * y.
     */
    private void renderGroundBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay, float y, float scaleY) {
        poseStack.pushPose();
        poseStack.translate(DISPLAY_X, y, DISPLAY_Z);
        poseStack.scale(DISPLAY_SCALE, scaleY, DISPLAY_SCALE);
        minecraft.getBlockRenderer().renderSingleBlock(state, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }

    private boolean isSandCrop(ItemStack input) {
        return input.is(Items.SUGAR_CANE) || input.is(Items.CACTUS) || input.is(Items.KELP);
    }

    private boolean isChorusCrop(ItemStack input) {
        return input.is(Items.CHORUS_FRUIT) || input.is(Items.CHORUS_FLOWER);
    }

    /**
     * Places the crop at CROP_Y, on top of the soil slab.
     */
    private void renderCrop(BlockState cropState, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        renderCrop(cropState, poseStack, bufferSource, packedLight, packedOverlay, CROP_Y);
    }

    /**
     * Scales the crop block to 0.375 in every axis, so a full-height crop reaches y + 0.375.
     */
    private void renderCrop(BlockState cropState, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay, float y) {
        poseStack.pushPose();
        poseStack.translate(DISPLAY_X, y, DISPLAY_Z);
        poseStack.scale(DISPLAY_SCALE, DISPLAY_SCALE, DISPLAY_SCALE);
        minecraft.getBlockRenderer().renderSingleBlock(cropState, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }

    /**
     * Builds two crossed vertical quads from the kelp sprite in the block atlas. The cutout
     * no-cull render type keeps both faces of each quad visible.
     */
    private void renderKelp(FarmingHouseBlockEntity blockEntity, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        TextureAtlasSprite sprite = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(ResourceLocation.withDefaultNamespace("block/kelp"));
        var consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        var pose = poseStack.last();
        // Tint index 0 of the kelp block colour at the house position; a result of -1 (no colour
        // provider) and a missing level both fall back to untinted white.
        int color = blockEntity.getLevel() == null ? 0xFFFFFF :
                minecraft.getBlockColors().getColor(Blocks.KELP.defaultBlockState(),
                        blockEntity.getLevel(), blockEntity.getBlockPos(), 0);
        if (color == -1) color = 0xFFFFFF;
        // The quads run corner to corner: (0.3125, 0.125)→(0.6875, 0.5) and (0.6875,
        // 0.125)→(0.3125, 0.5), from CROP_Y up to 0.5625.
        float x0 = 0.3125F, x1 = 0.6875F, y0 = 0.1875F, y1 = 0.5625F, z0 = 0.125F, z1 = 0.5F;
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        kelpQuad(consumer, pose, x0, z0, x1, z1, y0, y1, u0, u1, v0, v1, color, packedLight, packedOverlay);
        kelpQuad(consumer, pose, x1, z0, x0, z1, y0, y1, u0, u1, v0, v1, color, packedLight, packedOverlay);
    }

    /**
     * Emits the vertices in the order bottom-a, bottom-b, top-b, top-a. The bottom uses v1 because
     * texture v grows downward.
     */
    private void kelpQuad(VertexConsumer consumer, PoseStack.Pose pose,
            float ax, float az, float bx, float bz, float y0, float y1, float u0, float u1, float v0,
            float v1, int color, int packedLight, int packedOverlay) {
        kelpVertex(consumer, pose, ax, y0, az, u0, v1, color, packedLight, packedOverlay);
        kelpVertex(consumer, pose, bx, y0, bz, u1, v1, color, packedLight, packedOverlay);
        kelpVertex(consumer, pose, bx, y1, bz, u1, v0, color, packedLight, packedOverlay);
        kelpVertex(consumer, pose, ax, y1, az, u0, v0, color, packedLight, packedOverlay);
    }

    /**
     * Opaque vertex (alpha 255) in the given RGB; the normal points up for both quads, so they are
     * lit the same way.
     */
    private void kelpVertex(VertexConsumer consumer, PoseStack.Pose pose,
            float x, float y, float z, float u, float v, int color, int packedLight, int packedOverlay) {
        consumer.addVertex(pose, x, y, z)
                .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, 255)
                .setUv(u, v).setOverlay(packedOverlay).setLight(packedLight)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /**
     * A water column from the top of the soil up to 0.5625 = CROP_Y + DISPLAY_SCALE.
     */
    private void renderWater(FarmingHouseBlockEntity blockEntity, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        renderWaterVolume(blockEntity, poseStack, bufferSource, packedLight, packedOverlay, CROP_Y, 0.5625F);
    }

    /**
     * Draws a top face and four sides, with no bottom face, using the still-water sprite tinted by
     * the biome's average water colour. Each face stretches the whole sprite.
     */
    private void renderWaterVolume(FarmingHouseBlockEntity blockEntity, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay, float y0, float y1) {
        int color = blockEntity.getLevel() == null ? PLAINS_WATER_COLOR :
                BiomeColors.getAverageWaterColor(blockEntity.getLevel(), blockEntity.getBlockPos());
        TextureAtlasSprite sprite = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(IClientFluidTypeExtensions.of(Fluids.WATER).getStillTexture());
        var consumer = bufferSource.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        var pose = poseStack.last();
        float x0 = 0.3125F, x1 = 0.6875F, z0 = 0.125F, z1 = 0.5F;
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        // The top face at y1.
        waterVertex(consumer, pose, x0, y1, z0, u0, v0, color, packedLight, packedOverlay);
        waterVertex(consumer, pose, x0, y1, z1, u0, v1, color, packedLight, packedOverlay);
        waterVertex(consumer, pose, x1, y1, z1, u1, v1, color, packedLight, packedOverlay);
        waterVertex(consumer, pose, x1, y1, z0, u1, v0, color, packedLight, packedOverlay);
        // The sides in order: z0, z1, x0, x1.
        waterSide(consumer, pose, x0, x1, y0, y1, z0, z0, u0, u1, v0, v1, color, packedLight, packedOverlay);
        waterSide(consumer, pose, x1, x0, y0, y1, z1, z1, u0, u1, v0, v1, color, packedLight, packedOverlay);
        waterSide(consumer, pose, x0, x0, y0, y1, z1, z0, u0, u1, v0, v1, color, packedLight, packedOverlay);
        waterSide(consumer, pose, x1, x1, y0, y1, z0, z1, u0, u1, v0, v1, color, packedLight, packedOverlay);
    }

    private void waterSide(VertexConsumer consumer, PoseStack.Pose pose,
            float ax, float bx, float y0, float y1, float az, float bz, float u0, float u1, float v0,
            float v1, int color, int packedLight, int packedOverlay) {
        waterVertex(consumer, pose, ax, y0, az, u0, v1, color, packedLight, packedOverlay);
        waterVertex(consumer, pose, bx, y0, bz, u1, v1, color, packedLight, packedOverlay);
        waterVertex(consumer, pose, bx, y1, bz, u1, v0, color, packedLight, packedOverlay);
        waterVertex(consumer, pose, ax, y1, az, u0, v0, color, packedLight, packedOverlay);
    }

    /**
     * Alpha 140 of 255, about 55% opacity, for the translucent render type.
     */
    private void waterVertex(VertexConsumer consumer, PoseStack.Pose pose,
            float x, float y, float z, float u, float v, int color, int packedLight, int packedOverlay) {
        consumer.addVertex(pose, x, y, z)
                .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, 140)
                .setUv(u, v).setOverlay(packedOverlay).setLight(packedLight)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /**
     * NORTH, and any other value, gives 0 degrees.
     */
    private float getModelRotation(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }
}
