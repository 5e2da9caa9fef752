package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.CompactBlockBlock;
import com.oblelix.blockentity.CompactBlockBlockEntity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The compact block's front face: the stored item as a flat icon in the upper half and, unless
 * hidden, the stored count below it in the block's text colour. A camouflaged block shows only
 * its disguise.
 */
public class CompactBlockBlockEntityRenderer implements BlockEntityRenderer<CompactBlockBlockEntity> {
    /**
     * Just in front of the face so neither icon nor text z-fights with it.
     */
    private static final float FACE_OFFSET = 0.501F;
    private static final float ICON_Y = 0.15F;
    private static final float ICON_SCALE = 0.4F;
    private static final float ICON_DEPTH = 0.01F;
    /**
     * The text centre sits in the middle of the count area (y 0.12–0.45 of the face), and the text
     * may use the area's width (0.18–0.82).
     */
    private static final float TEXT_Y = 0.285F - 0.5F;
    private static final float TEXT_MAX_WIDTH = 0.64F;
    private static final float TEXT_SCALE = 1.0F / 64.0F;

    private final ItemRenderer itemRenderer;
    private final Font font;

    public CompactBlockBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
        this.font = context.getFont();
    }

    @Override
    public void render(CompactBlockBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        ItemStack stored = blockEntity.getStoredItem();
        if (stored.isEmpty()) {
            return;
        }
        Direction facing = blockEntity.getBlockState().getValue(CompactBlockBlock.FACING);
        poseStack.pushPose();
        // Origin at the block centre with +Z pointing out of the front face.
        poseStack.translate(0.5F, 0.5F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        poseStack.translate(0.0F, 0.0F, FACE_OFFSET);

        poseStack.pushPose();
        poseStack.translate(0.0F, ICON_Y, 0.0F);
        poseStack.scale(ICON_SCALE, ICON_SCALE, ICON_DEPTH);
        itemRenderer.renderStatic(stored, ItemDisplayContext.GUI, packedLight, packedOverlay, poseStack, bufferSource,
                blockEntity.getLevel(), 0);
        poseStack.popPose();

        if (!blockEntity.isCountHidden()) {
            renderCount(blockEntity, poseStack, bufferSource, packedLight);
        }
        poseStack.popPose();
    }

    private void renderCount(CompactBlockBlockEntity blockEntity, PoseStack poseStack, MultiBufferSource bufferSource,
                             int packedLight) {
        String text = Long.toString(blockEntity.getStoredCount());
        int width = font.width(text);
        // Long counts shrink to fit the count area instead of running off the face.
        float scale = Math.min(TEXT_SCALE, TEXT_MAX_WIDTH / Math.max(1, width));
        poseStack.pushPose();
        poseStack.translate(0.0F, TEXT_Y, 0.0F);
        // Text is drawn in pixels with Y down, so it is scaled down and flipped.
        poseStack.scale(scale, -scale, scale);
        font.drawInBatch(text, -width / 2.0F, -font.lineHeight / 2.0F, blockEntity.getTextColor(), false,
                poseStack.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, packedLight, false);
        poseStack.popPose();
    }
}
