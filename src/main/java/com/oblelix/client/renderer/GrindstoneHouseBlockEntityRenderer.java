/*
 * Draws a shrunken vanilla grindstone inside a machine house, turned to follow the house's FACING,
 * then hands the pose stack, unchanged, to the parent renderer. A camouflaged house skips both the
 * grindstone and the parent drawing.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.GrindstoneHouseBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

/**
 * 砂轮工作屋 BER。
 *
 * <h2>渲染策略</h2>
 * <p>在屋内渲染一个缩小的砂轮方块，其余内容交给父类渲染。
 */
public class GrindstoneHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<GrindstoneHouseBlockEntity> {
    // 根据实际模型调整砂轮位置：当前为 16*0.125=2px，Y 和水平位置都按模型坐标系。
    private static final float GRINDSTONE_X = 0.3125F;
    private static final float GRINDSTONE_Y = 0.125F;
    private static final float GRINDSTONE_Z = 0.125F;
    private static final float GRINDSTONE_SCALE = 0.375F;

    private final Minecraft minecraft = Minecraft.getInstance();

    public GrindstoneHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(GrindstoneHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // When a camouflage was drawn the method returns at once, so neither the grindstone nor
        // the parent content appears.
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        Direction facing = blockEntity.getBlockState().getValue(MachineHouseBlock.FACING);

        poseStack.pushPose();
        // Rotating between two opposite translations pivots the turn on the block centre instead
        // of its corner, so the offset box stays inside the block.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        }));
        poseStack.translate(-0.5F, 0.0F, -0.5F);

        // Worked box: x spans 0.3125 to 0.6875 (0.3125 + 0.375), which is centred; z spans 0.125
        // to 0.5 before rotation, and SOUTH's 180 degrees maps that to 0.5 to 0.875.
        poseStack.translate(GRINDSTONE_X, GRINDSTONE_Y, GRINDSTONE_Z);
        poseStack.scale(GRINDSTONE_SCALE, GRINDSTONE_SCALE, GRINDSTONE_SCALE);

        minecraft.getBlockRenderer().renderSingleBlock(
                Blocks.GRINDSTONE.defaultBlockState(),
                poseStack,
                bufferSource,
                packedLight,
                packedOverlay);

        poseStack.popPose();
        // Runs after popPose so the parent receives the stack as it was on entry.
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }
}
