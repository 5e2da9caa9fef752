/*
 * Draws a shrunken cactus inside the disposal house, turned to match the block's facing, then
 * hands over to the parent renderer. When HouseCamouflageRenderer.render returns true, neither the
 * cactus nor the parent pass is drawn.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.DisposalHouseBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

public class DisposalHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<DisposalHouseBlockEntity> {
    /**
     * Offset of the cactus corner in block units; with the 0.375 scale the six-pixel cactus spans
     * x 5 to 11 and y and z 2 to 8 sixteenths, which centres it across x.
     */
    private static final float CACTUS_X = 5f / 16f;
    private static final float CACTUS_Y = 2f / 16f;
    private static final float CACTUS_Z = 2f / 16f;
    private static final float CACTUS_SCALE = 0.375f;

    private final Minecraft minecraft = Minecraft.getInstance();

    public DisposalHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(DisposalHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }

        renderCactus(blockEntity, poseStack, bufferSource, packedLight, packedOverlay);
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    private void renderCactus(DisposalHouseBlockEntity blockEntity, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = blockEntity.getBlockState().getValue(MachineHouseBlock.FACING);
        poseStack.pushPose();
        // Moving to the block centre, rotating and moving back turns the model about the vertical
        // axis through the centre rather than the corner, so the cactus stays inside the block for
        // every facing.
        poseStack.translate(0.5f, 0.0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(getModelRotation(facing)));
        poseStack.translate(-0.5f, 0.0f, -0.5f);
        poseStack.translate(CACTUS_X, CACTUS_Y, CACTUS_Z);
        poseStack.scale(CACTUS_SCALE, CACTUS_SCALE, CACTUS_SCALE);
        minecraft.getBlockRenderer().renderSingleBlock(Blocks.CACTUS.defaultBlockState(), poseStack,
                bufferSource, packedLight, packedOverlay);
        // Restores the pose pushed above so the following super.render call starts from the
        // untouched transform.
        poseStack.popPose();
    }

    private float getModelRotation(Direction facing) {
        // SOUTH turns the model half a turn; NORTH and any other value fall through to no
        // rotation.
        return switch (facing) {
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            case EAST -> 270.0f;
            default -> 0.0f;
        };
    }
}
