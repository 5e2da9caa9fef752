/*
 * Draws a trading table by first letting the parent machine-house renderer run, then placing a
 * flattened icon of the item in the profession-block slot just outside the block's front face. The
 * icon is skipped when the block is camouflaged, the slot is empty or the level is unknown. A
 * composter gets a larger offset and a thicker icon than other items. Each call to renderIcon
 * wraps its transforms in a push/pop on the pose stack, so the transforms do not leak into later
 * rendering.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.HousePainting;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.TradingTableBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public class TradingTableBlockEntityRenderer extends MachineHouseBlockEntityRenderer<TradingTableBlockEntity> {
    /**
     * Distance the icon sits outside the face, so it does not share a plane with the block
     * surface.
     */
    private static final float FLAT_ICON_OFFSET = 0.002F;
    /**
     * Composters sit farther out because their icon keeps more depth (see COMPOSTER_ICON_DEPTH)
     * and would otherwise sink into the face.
     */
    private static final float COMPOSTER_ICON_OFFSET = 0.025F;
    private static final float ICON_SCALE = 0.5F;
    /**
     * Z scale factors that flatten the item model into a thin slab. The composter's 0.05 keeps
     * five times the thickness of other items.
     */
    private static final float FLAT_ICON_DEPTH = 0.01F;
    private static final float COMPOSTER_ICON_DEPTH = 0.05F;

    private final ItemRenderer itemRenderer;

    public TradingTableBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(TradingTableBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        // This is checked after super.render, so a camouflaged table still gets the parent's
        // drawing but never shows the icon.
        if (blockEntity.getBlockState().getValue(HousePainting.CAMOUFLAGED)) {
            return;
        }
        ItemStack professionBlock = blockEntity.getItem(TradingTableBlockEntity.PROFESSION_BLOCK_SLOT);
        // The level is required because it is passed to renderStatic.
        if (professionBlock.isEmpty() || blockEntity.getLevel() == null) {
            return;
        }

        Direction facing = blockEntity.getBlockState().getValue(MachineHouseBlock.FACING);
        boolean composter = professionBlock.is(Blocks.COMPOSTER.asItem());
        float offset = composter ? COMPOSTER_ICON_OFFSET : FLAT_ICON_OFFSET;
        float depth = composter ? COMPOSTER_ICON_DEPTH : FLAT_ICON_DEPTH;
        // Each case puts the icon on the centre of the facing side and turns it outward. For
        // example, NORTH places a flat icon at (0.5, 0.5, -0.002) and rotates it 180° to face -Z.
        // Any other facing draws nothing.
        switch (facing) {
            case NORTH -> renderIcon(blockEntity, professionBlock, poseStack, bufferSource, packedLight, packedOverlay, 0.5F, 0.5F, -offset, 180.0F, depth);
            case SOUTH -> renderIcon(blockEntity, professionBlock, poseStack, bufferSource, packedLight, packedOverlay, 0.5F, 0.5F, 1.0F + offset, 0.0F, depth);
            case WEST -> renderIcon(blockEntity, professionBlock, poseStack, bufferSource, packedLight, packedOverlay, -offset, 0.5F, 0.5F, -90.0F, depth);
            case EAST -> renderIcon(blockEntity, professionBlock, poseStack, bufferSource, packedLight, packedOverlay, 1.0F + offset, 0.5F, 0.5F, 90.0F, depth);
            default -> {
            }
        }
    }

    private void renderIcon(TradingTableBlockEntity blockEntity, ItemStack stack, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay, float x, float y, float z, float yRotation, float depth) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.YP.rotationDegrees(yRotation));
        // X and Y are halved to fit the face, and Z is squashed to the chosen depth.
        poseStack.scale(ICON_SCALE, ICON_SCALE, depth);
        // The GUI display context draws the item as it looks in an inventory slot.
        itemRenderer.renderStatic(stack, ItemDisplayContext.GUI, packedLight, packedOverlay, poseStack, bufferSource, blockEntity.getLevel(), 0);
        poseStack.popPose();
    }
}
