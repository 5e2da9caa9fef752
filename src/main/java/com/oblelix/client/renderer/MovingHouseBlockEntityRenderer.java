package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.util.MovingStructureData;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * The moving house: the villager, then the house's working areas as outlines. In capture mode the
 * box to be captured is drawn; with the preview on, the box the structure will fill is drawn green
 * when the target is clear and red when it is not, and in placement mode each existing block the
 * placement would overwrite gets a yellow warning box.
 */
public class MovingHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<MovingHouseBlockEntity> {
    /**
     * Warning boxes sit just inside their block so they do not z-fight with its faces.
     */
    private static final double WARNING_INSET = 0.02D;

    public MovingHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(MovingHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        if (blockEntity.getLevel() == null) {
            return;
        }
        BlockPos housePos = blockEntity.getBlockPos();
        VertexConsumer lines = bufferSource.getBuffer(RenderType.lines());

        if (blockEntity.isCaptureMode()) {
            AABB captureBox = blockEntity.getCaptureBox();
            if (captureBox != null) {
                LevelRenderer.renderLineBox(poseStack, lines, local(captureBox, housePos), 0.25F, 0.6F, 1.0F, 1.0F);
            }
            return;
        }

        MovingStructureData structure = previewStructure(blockEntity);
        if (structure == null) {
            return;
        }
        Direction facing = blockEntity.structureFacing();
        BlockPos origin = blockEntity.targetOrigin(structure);
        boolean clear = blockEntity.isTargetClear();
        LevelRenderer.renderLineBox(poseStack, lines, local(structure.boxAt(origin, facing), housePos),
                clear ? 0.2F : 1.0F, clear ? 0.9F : 0.2F, 0.2F, 1.0F);
        if (!blockEntity.isPlacementMode()) {
            return;
        }
        for (MovingStructureData.Entry entry : structure.blocks()) {
            BlockPos target = origin.offset(structure.rotateRelative(entry.relativePos(), facing));
            if (blockEntity.isReplaceablePlacementWarning(target)) {
                LevelRenderer.renderLineBox(poseStack, lines,
                        local(new AABB(target).inflate(-WARNING_INSET), housePos), 1.0F, 0.85F, 0.1F, 1.0F);
            }
        }
    }

    /**
     * The structure whose target box is shown: only while the preview is on, and never once a
     * placement stands in the world.
     */
    @Nullable
    private static MovingStructureData previewStructure(MovingHouseBlockEntity blockEntity) {
        if (!blockEntity.isPreviewVisible() || blockEntity.isPlacementPlaced()) {
            return null;
        }
        MovingStructureData structure = blockEntity.getPreviewStructure();
        return structure == null || structure.isEmpty() ? null : structure;
    }

    private static AABB local(AABB box, BlockPos housePos) {
        return box.move(-housePos.getX(), -housePos.getY(), -housePos.getZ());
    }

    @Override
    public boolean shouldRenderOffScreen(MovingHouseBlockEntity blockEntity) {
        return blockEntity.isCaptureMode() || previewStructure(blockEntity) != null;
    }

    @Override
    public int getViewDistance() {
        return 256;
    }

    @Override
    public AABB getRenderBoundingBox(MovingHouseBlockEntity blockEntity) {
        AABB box = super.getRenderBoundingBox(blockEntity);
        if (blockEntity.isCaptureMode()) {
            AABB captureBox = blockEntity.getCaptureBox();
            return captureBox == null ? box : box.minmax(captureBox);
        }
        MovingStructureData structure = previewStructure(blockEntity);
        return structure == null ? box
                : box.minmax(structure.boxAt(blockEntity.targetOrigin(structure), blockEntity.structureFacing()));
    }
}
