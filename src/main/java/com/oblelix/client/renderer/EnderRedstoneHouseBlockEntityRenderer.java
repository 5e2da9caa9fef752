/*
 * Draws the ender redstone house. If the camouflage renderer draws the house, nothing else is
 * drawn. Otherwise a small redstone lamp is turned to match the block's facing and drawn, followed
 * by the base house model. The lamp's lit state comes from isLampLit, which on the client returns
 * the stored displayedPowered value.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.EnderRedstoneHouseBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class EnderRedstoneHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<EnderRedstoneHouseBlockEntity> {
    /**
     * These are offsets in block units, given as sixteenths, for the lamp's corner in the
     * unrotated model. With scale 3/16 the lamp is three pixels wide.
     */
    private static final float LAMP_X = 6.5F / 16.0F;
    private static final float LAMP_Y = 4.0F / 16.0F;
    private static final float LAMP_Z = 3.0F / 16.0F;
    private static final float LAMP_SCALE = 3.0F / 16.0F;

    private final Minecraft minecraft = Minecraft.getInstance();

    public EnderRedstoneHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(EnderRedstoneHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // When camouflage is drawn, both the lamp and the house model are skipped.
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }

        renderLamp(blockEntity, poseStack, bufferSource, packedLight, packedOverlay);
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    private void renderLamp(EnderRedstoneHouseBlockEntity blockEntity, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = blockEntity.getBlockState().getValue(MachineHouseBlock.FACING);
        boolean lit = blockEntity.isLampLit();
        BlockState lampState = Blocks.REDSTONE_LAMP.defaultBlockState().setValue(BlockStateProperties.LIT, lit);

        poseStack.pushPose();
        // Rotation happens around the block's centre, so turning it keeps the model inside its own
        // cell.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(getModelRotation(facing)));
        poseStack.translate(-0.5F, 0.0F, -0.5F);
        // This comes after the rotation, so the lamp offsets turn with the facing.
        poseStack.translate(LAMP_X, LAMP_Y, LAMP_Z);
        poseStack.scale(LAMP_SCALE, LAMP_SCALE, LAMP_SCALE);
        // A lit lamp is drawn at full brightness regardless of ambient light
        minecraft.getBlockRenderer().renderSingleBlock(lampState, poseStack, bufferSource, lit ? 15728880 : packedLight, packedOverlay);
        poseStack.popPose();
    }

    /**
     * Gives degrees about the Y axis for each facing; north and the vertical directions fall to 0,
     * and east, for example, gives 270.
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
