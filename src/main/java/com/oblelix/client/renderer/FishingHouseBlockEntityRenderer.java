package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.FishingHouseBlockEntity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * The fishing house: the villager, and while it is fishing a sagging line from the front of the
 * house out to the water it cast into, with a small float on the surface.
 */
public class FishingHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<FishingHouseBlockEntity> {
    private static final int LINE_SEGMENTS = 16;
    /**
     * The rod tip: 0.2 in front of the centre, at the villager's raised hand.
     */
    private static final float TIP_FORWARD = 0.2F;
    private static final float TIP_Y = 0.6F;
    /**
     * The float rests just below the top of the water block.
     */
    private static final float FLOAT_Y = 0.875F;
    private static final double FLOAT_HALF_SIZE = 0.0625D;

    public FishingHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(FishingHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        BlockPos waterPos = blockEntity.getWaterPos();
        if (blockEntity.isFishing() && waterPos != null) {
            renderLine(blockEntity, waterPos, poseStack, bufferSource);
        }
    }

    private void renderLine(FishingHouseBlockEntity blockEntity, BlockPos waterPos, PoseStack poseStack,
                            MultiBufferSource bufferSource) {
        Direction facing = blockEntity.getBlockState().getValue(MachineHouseBlock.FACING);
        BlockPos housePos = blockEntity.getBlockPos();
        float startX = 0.5F + facing.getStepX() * TIP_FORWARD;
        float startZ = 0.5F + facing.getStepZ() * TIP_FORWARD;
        // Everything is in house-local space: the pose origin is the house block.
        float endX = waterPos.getX() - housePos.getX() + 0.5F;
        float endY = waterPos.getY() - housePos.getY() + FLOAT_Y;
        float endZ = waterPos.getZ() - housePos.getZ() + 0.5F;
        float dx = endX - startX;
        float dy = endY - TIP_Y;
        float dz = endZ - startZ;

        VertexConsumer lines = bufferSource.getBuffer(RenderType.lines());
        PoseStack.Pose pose = poseStack.last();
        // Each segment is one line; the height follows (t² + t) / 2, so the line leaves the rod
        // flat and drops more steeply towards the water, like a slack fishing line.
        for (int i = 0; i < LINE_SEGMENTS; i++) {
            float t0 = (float) i / LINE_SEGMENTS;
            float t1 = (float) (i + 1) / LINE_SEGMENTS;
            float x0 = startX + dx * t0;
            float y0 = TIP_Y + dy * (t0 * t0 + t0) * 0.5F;
            float z0 = startZ + dz * t0;
            float x1 = startX + dx * t1;
            float y1 = TIP_Y + dy * (t1 * t1 + t1) * 0.5F;
            float z1 = startZ + dz * t1;
            float nx = x1 - x0;
            float ny = y1 - y0;
            float nz = z1 - z0;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length > 0.0F) {
                nx /= length;
                ny /= length;
                nz /= length;
            }
            lines.addVertex(pose, x0, y0, z0).setColor(0, 0, 0, 255).setNormal(pose, nx, ny, nz);
            lines.addVertex(pose, x1, y1, z1).setColor(0, 0, 0, 255).setNormal(pose, nx, ny, nz);
        }
        LevelRenderer.renderLineBox(poseStack, lines,
                new AABB(endX - FLOAT_HALF_SIZE, endY - FLOAT_HALF_SIZE, endZ - FLOAT_HALF_SIZE,
                        endX + FLOAT_HALF_SIZE, endY + FLOAT_HALF_SIZE, endZ + FLOAT_HALF_SIZE),
                0.9F, 0.1F, 0.1F, 1.0F);
    }

    @Override
    public AABB getRenderBoundingBox(FishingHouseBlockEntity blockEntity) {
        AABB house = super.getRenderBoundingBox(blockEntity);
        BlockPos waterPos = blockEntity.getWaterPos();
        // The line reaches up to eight blocks out, so the box grows to the water it is cast into.
        return waterPos == null ? house : house.minmax(new AABB(waterPos));
    }
}
