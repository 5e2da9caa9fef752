/*
 * Draws a shrunken enchanting table inside the enchant house, turned to the block's facing, then
 * hands over to the parent renderer. A true result from HouseCamouflageRenderer.render skips both
 * the table and the parent pass.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.EnchantHouseBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

public class EnchantHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<EnchantHouseBlockEntity> {
    /**
     * Corner offset before scaling; at scale 0.375 the table becomes six pixels wide and covers x
     * 5 to 11 and y and z 2 to 8 sixteenths of the block.
     */
    private static final float TABLE_X = 5f / 16f;
    private static final float TABLE_Y = 2f / 16f;
    private static final float TABLE_Z = 2f / 16f;
    private static final float TABLE_SCALE = 0.375f;

    private final Minecraft minecraft = Minecraft.getInstance();

    public EnchantHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(EnchantHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Returning here skips both the table and super.render, so nothing else is drawn for this
        // block in that case.
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }

        renderTable(blockEntity, poseStack, bufferSource, packedLight, packedOverlay);
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    private void renderTable(EnchantHouseBlockEntity blockEntity, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = blockEntity.getBlockState().getValue(MachineHouseBlock.FACING);
        poseStack.pushPose();
        // Translating to the centre first makes the facing rotation pivot on the block's middle;
        // rotating at the origin would swing the table out of the block.
        poseStack.translate(0.5f, 0.0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(getModelRotation(facing)));
        poseStack.translate(-0.5f, 0.0f, -0.5f);
        poseStack.translate(TABLE_X, TABLE_Y, TABLE_Z);
        poseStack.scale(TABLE_SCALE, TABLE_SCALE, TABLE_SCALE);
        minecraft.getBlockRenderer().renderSingleBlock(Blocks.ENCHANTING_TABLE.defaultBlockState(), poseStack,
                bufferSource, packedLight, packedOverlay);
        // Pops the pose pushed in this method so the scale and offset do not leak into
        // super.render.
        poseStack.popPose();
    }

    private float getModelRotation(Direction facing) {
        // WEST and EAST map to opposite quarter turns; NORTH and any value not listed give 0
        // degrees.
        return switch (facing) {
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            case EAST -> 270.0f;
            default -> 0.0f;
        };
    }
}
