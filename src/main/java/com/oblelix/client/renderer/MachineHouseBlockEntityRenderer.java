package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Default renderer of every machine house: the camouflage block when one is set, otherwise the
 * stored villager and the house's companion mob or block through MachineHouseVillagerRenderer.
 * Houses with a prop of their own extend it and call super.render for the villager.
 */
public class MachineHouseBlockEntityRenderer<T extends AbstractMachineHouseBlockEntity> implements BlockEntityRenderer<T> {
    /**
     * The workstation spot shared by the house props (furnace, grindstone, tables): a 0.375 block
     * at x 0.3125–0.6875, y 0.125–0.5, z 0.125–0.5 in the north-facing frame.
     */
    private static final float PROP_X = 0.3125F;
    private static final float PROP_Y = 0.125F;
    private static final float PROP_Z = 0.125F;
    private static final float PROP_SCALE = 0.375F;

    public MachineHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, int packedOverlay) {
        // A camouflaged house shows only its disguise.
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        MachineHouseVillagerRenderer.render(blockEntity, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Turns the pose into the house's north-facing frame: about the vertical centre line, NORTH
     * and non-horizontal values 0 degrees.
     */
    static void rotateToFacing(PoseStack poseStack, Direction facing) {
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        }));
        poseStack.translate(-0.5F, 0.0F, -0.5F);
    }

    /**
     * Draws a scaled block at the workstation spot, turned with the house.
     */
    static void renderProp(BlockState state, Direction facing, PoseStack poseStack, MultiBufferSource bufferSource,
                           int packedLight, int packedOverlay) {
        poseStack.pushPose();
        rotateToFacing(poseStack, facing);
        poseStack.translate(PROP_X, PROP_Y, PROP_Z);
        poseStack.scale(PROP_SCALE, PROP_SCALE, PROP_SCALE);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }
}
