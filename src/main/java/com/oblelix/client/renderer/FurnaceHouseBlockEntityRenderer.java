/*
 * Draws a scaled vanilla furnace inside a machine house, lit to match the block entity's isLit()
 * and turned to the house's facing, then defers to the parent machine renderer. Both steps are
 * skipped when the camouflage renderer has already drawn the block.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.FurnaceHouseBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<FurnaceHouseBlockEntity> {
    /**
     * A 0.375 cube at (0.3125, 0.125, 0.125) spans x 0.3125 to 0.6875 and y and z 0.125 to 0.5.
     */
    private static final float FURNACE_X = 0.3125F;
    private static final float FURNACE_Y = 0.125F;
    private static final float FURNACE_Z = 0.125F;
    private static final float FURNACE_SCALE = 0.375F;

    private final Minecraft minecraft;

    public FurnaceHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
        this.minecraft = Minecraft.getInstance();
    }

    @Override
    public void render(FurnaceHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // A true result means the camouflage has replaced the whole house, so the furnace and the
        // parent's rendering are both skipped.
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        renderFurnace(blockEntity, poseStack, bufferSource, packedLight, packedOverlay);
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    private void renderFurnace(FurnaceHouseBlockEntity blockEntity, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction direction = blockEntity.getBlockState().getValue(MachineHouseBlock.FACING);
        // Only LIT is copied from the block entity; the furnace's own facing stays at its default,
        // and the pose rotation turns it.
        BlockState furnaceState = Blocks.FURNACE.defaultBlockState()
                .setValue(AbstractFurnaceBlock.LIT, blockEntity.isLit());
        poseStack.pushPose();
        // Rotates about the block centre so the furnace turns in place with the house's facing.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(getModelRotation(direction)));
        poseStack.translate(-0.5F, 0.0F, -0.5F);
        poseStack.translate(FURNACE_X, FURNACE_Y, FURNACE_Z);
        poseStack.scale(FURNACE_SCALE, FURNACE_SCALE, FURNACE_SCALE);
        minecraft.getBlockRenderer().renderSingleBlock(furnaceState, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }

    /**
     * SOUTH 180, WEST 90 and EAST 270 degrees; NORTH and any other value give 0.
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
