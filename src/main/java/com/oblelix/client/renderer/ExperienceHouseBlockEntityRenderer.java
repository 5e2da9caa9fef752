/*
 * Draws a shrunken cauldron topped with a flat surface of the liquid experience fluid inside the
 * experience house, turned to the block's facing. It then calls
 * MachineHouseVillagerRenderer.render directly rather than the parent render. A true result from
 * HouseCamouflageRenderer.render skips both. The liquid is drawn while the cauldron's pose is
 * still pushed, so it inherits the same rotation, offset and scale.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.ExperienceHouseBlockEntity;
import com.oblelix.registry.ModFluids;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

public class ExperienceHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<ExperienceHouseBlockEntity> {
    /**
     * Offset and scale shared by the cauldron and its liquid; at 0.375 the cauldron is six pixels
     * wide, spanning x 5 to 11 and y and z 2 to 8 sixteenths.
     */
    private static final float CAULDRON_X = 5f / 16f;
    private static final float CAULDRON_Y = 2f / 16f;
    private static final float CAULDRON_Z = 2f / 16f;
    private static final float CAULDRON_SCALE = 0.375f;

    public ExperienceHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(ExperienceHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }

        renderExperienceCauldron(blockEntity, poseStack, bufferSource, packedLight, packedOverlay);
        MachineHouseVillagerRenderer.render(blockEntity, partialTick, poseStack, bufferSource, packedLight);
    }

    private void renderExperienceCauldron(ExperienceHouseBlockEntity blockEntity, PoseStack poseStack,
                                          MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = blockEntity.getBlockState().getValue(MachineHouseBlock.FACING);
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(getModelRotation(facing)));
        poseStack.translate(-0.5f, 0.0f, -0.5f);
        poseStack.translate(CAULDRON_X, CAULDRON_Y, CAULDRON_Z);
        poseStack.scale(CAULDRON_SCALE, CAULDRON_SCALE, CAULDRON_SCALE);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(Blocks.CAULDRON.defaultBlockState(),
                poseStack, bufferSource, packedLight, packedOverlay);
        // Called before popPose so the liquid quad uses the cauldron's scaled frame: its local
        // height 12/16 lands at 2/16 + 0.375 × 12/16 = 0.40625 of the block.
        renderExperienceLiquid(poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }

    private void renderExperienceLiquid(PoseStack poseStack, MultiBufferSource bufferSource,
                                        int packedLight, int packedOverlay) {
        IClientFluidTypeExtensions fluidType = IClientFluidTypeExtensions.of(ModFluids.LIQUID_EXPERIENCE.get());
        // The still texture is looked up in the block atlas, and the render type below binds that
        // same atlas, so the sprite's UV bounds point into the right image.
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(fluidType.getStillTexture());
        int color = fluidType.getTintColor();
        // The translucent entity render type lets the fixed alpha of 224 set in liquidVertex show
        // through.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose pose = poseStack.last();
        // The quad spans 2 to 14 sixteenths on x and z in the cauldron's local frame, leaving a
        // two-sixteenth border on each side.
        float minX = 2f / 16f;
        float maxX = 14f / 16f;
        float minZ = 2f / 16f;
        float maxZ = 14f / 16f;
        float y = 12f / 16f;

        // Corners go round the rectangle in turn, each paired with the matching sprite corner, so
        // the texture covers the quad once without stretching past its bounds.
        liquidVertex(consumer, pose, minX, y, minZ, sprite.getU0(), sprite.getV0(), color, packedLight, packedOverlay);
        liquidVertex(consumer, pose, minX, y, maxZ, sprite.getU0(), sprite.getV1(), color, packedLight, packedOverlay);
        liquidVertex(consumer, pose, maxX, y, maxZ, sprite.getU1(), sprite.getV1(), color, packedLight, packedOverlay);
        liquidVertex(consumer, pose, maxX, y, minZ, sprite.getU1(), sprite.getV0(), color, packedLight, packedOverlay);
    }

    private void liquidVertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                              float u, float v, int color, int packedLight, int packedOverlay) {
        // Red, green and blue come from bits 16 to 23, 8 to 15 and 0 to 7 of color, so 0x33CC66
        // gives 51, 204 and 102; any top byte is ignored, and the normal points straight up for
        // lighting.
        consumer.addVertex(pose, x, y, z)
                .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, 224)
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(packedLight)
                .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    private float getModelRotation(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            case EAST -> 270.0f;
            default -> 0.0f;
        };
    }
}
