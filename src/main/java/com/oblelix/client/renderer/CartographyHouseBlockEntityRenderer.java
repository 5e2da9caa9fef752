package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.CartographyHouseBlockEntity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * The cartography (multi) house: a cartography table beside the villager, and, while the preview
 * is switched on, the outline of the area it works on around its linked house.
 */
public class CartographyHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<CartographyHouseBlockEntity> {
    private static final float AREA_RED = 0.02F;
    private static final float AREA_GREEN = 0.55F;
    private static final float AREA_BLUE = 0.08F;

    public CartographyHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(CartographyHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // The area outline is not part of the house's look, so it shows even when camouflaged.
        renderArea(blockEntity, poseStack, bufferSource);
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        renderProp(Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), blockEntity.getBlockState().getValue(MachineHouseBlock.FACING),
                poseStack, bufferSource, packedLight, packedOverlay);
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    private void renderArea(CartographyHouseBlockEntity blockEntity, PoseStack poseStack, MultiBufferSource bufferSource) {
        AABB box = previewBox(blockEntity);
        if (box == null) {
            return;
        }
        // The pose origin is this house's block, so the world box is moved into block-local space.
        AABB local = box.move(-blockEntity.getBlockPos().getX(), -blockEntity.getBlockPos().getY(),
                -blockEntity.getBlockPos().getZ());
        LevelRenderer.renderLineBox(poseStack, bufferSource.getBuffer(RenderType.lines()), local,
                AREA_RED, AREA_GREEN, AREA_BLUE, 1.0F);
    }

    private static AABB previewBox(CartographyHouseBlockEntity blockEntity) {
        return blockEntity.isPreviewVisible() ? blockEntity.getConfiguredBox() : null;
    }

    @Override
    public boolean shouldRenderOffScreen(CartographyHouseBlockEntity blockEntity) {
        // The area reaches well past the house, so it must not vanish when the house leaves view.
        return previewBox(blockEntity) != null;
    }

    @Override
    public int getViewDistance() {
        return 256;
    }

    @Override
    public AABB getRenderBoundingBox(CartographyHouseBlockEntity blockEntity) {
        AABB box = previewBox(blockEntity);
        AABB house = super.getRenderBoundingBox(blockEntity);
        return box == null ? house : box.minmax(house);
    }
}
