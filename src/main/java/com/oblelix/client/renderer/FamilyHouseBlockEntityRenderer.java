/*
 * Draws a small bed head inside the family house, turned first with the block's facing and then
 * sideways, before handing over to the parent renderer. A true result from
 * HouseCamouflageRenderer.render skips both the bed and the parent pass.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.FamilyHouseBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public class FamilyHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<FamilyHouseBlockEntity> {
    /**
     * Pivot for the sideways turn: scaling by 5/16 and turning 90 degrees maps local x onto
     * negative block z and local z onto block x, so a local unit square covers x 8 to 13 and z 1
     * to 6 sixteenths in the facing-rotated frame.
     */
    private static final float BED_X = 0.5f;
    private static final float BED_Y = 2f / 16f;
    private static final float BED_Z = 6f / 16f;
    private static final float BED_SCALE = 5f / 16f;
    private static final float BED_SIDEWAYS_ROTATION = 90.0f;

    private final Minecraft minecraft = Minecraft.getInstance();

    public FamilyHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(FamilyHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }

        renderBed(blockEntity, poseStack, bufferSource, packedLight, packedOverlay);
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    private void renderBed(FamilyHouseBlockEntity blockEntity, PoseStack poseStack,
                           MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = blockEntity.getBlockState().getValue(MachineHouseBlock.FACING);
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(getModelRotation(facing)));
        poseStack.translate(-0.5f, 0.0f, -0.5f);
        poseStack.translate(BED_X, BED_Y, BED_Z);
        // Applied after the offset, so the bed turns about the offset point rather than the block
        // centre used by the facing turn.
        poseStack.mulPose(Axis.YP.rotationDegrees(BED_SIDEWAYS_ROTATION));
        poseStack.scale(BED_SCALE, BED_SCALE, BED_SCALE);
        // Only the head half is drawn, so the miniature shows one bed block instead of a two-block
        // bed.
        renderBedPart(BedPart.HEAD, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }

    private void renderBedPart(BedPart part, PoseStack poseStack, MultiBufferSource bufferSource,
                               int packedLight, int packedOverlay) {
        // The bed's own FACING is fixed to SOUTH, so its final direction comes only from the pose
        // transforms in renderBed.
        BlockState bedState = Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.FACING, Direction.SOUTH)
                .setValue(BedBlock.PART, part);
        minecraft.getBlockRenderer().renderSingleBlock(bedState, poseStack, bufferSource, packedLight, packedOverlay);
    }

    private float getModelRotation(Direction facing) {
        // Same facing-to-angle table as the other house renderers: NORTH and any value not listed
        // give no turn.
        return switch (facing) {
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            case EAST -> 270.0f;
            default -> 0.0f;
        };
    }
}
