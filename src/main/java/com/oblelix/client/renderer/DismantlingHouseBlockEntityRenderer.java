/*
 * Draws the dismantling house from its block entity. A camouflaged house shows only its disguise;
 * otherwise the crafting table prop goes down first, then the spinning target item, then the base
 * house renderer's own drawing.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.DismantlingHouseBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * The dismantling house: a crafting table beside the villager with the item waiting to be taken
 * apart (the target slot) turning slowly on top of it.
 */
public class DismantlingHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<DismantlingHouseBlockEntity> {
    /**
     * Centre of the table's top face in the north-facing frame, plus a little air.
     */
    private static final float ITEM_X = 0.5F;
    private static final float ITEM_Y = 0.5F + 0.125F;
    private static final float ITEM_Z = 0.3125F;
    private static final float ITEM_SCALE = 0.25F;
    /**
     * At two degrees per tick, one full turn takes 180 ticks.
     */
    private static final float DEGREES_PER_TICK = 2.0F;

    private final ItemRenderer itemRenderer;

    public DismantlingHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(DismantlingHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Once the camouflage renderer reports it has drawn, none of the house is drawn.
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        Direction facing = blockEntity.getBlockState().getValue(MachineHouseBlock.FACING);
        renderProp(Blocks.CRAFTING_TABLE.defaultBlockState(), facing, poseStack, bufferSource, packedLight, packedOverlay);
        renderTarget(blockEntity, facing, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    private void renderTarget(DismantlingHouseBlockEntity blockEntity, Direction facing, float partialTick,
                              PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        ItemStack target = blockEntity.getItem(DismantlingHouseBlockEntity.TARGET_SLOT);
        // Nothing to show without a target, and the level is needed for its game time.
        if (target.isEmpty() || blockEntity.getLevel() == null) {
            return;
        }
        // Game time keeps every dismantling house turning in step, whatever the frame rate.
        float angle = (blockEntity.getLevel().getGameTime() % 360L + partialTick) * DEGREES_PER_TICK % 360.0F;
        // Reducing game time modulo 360 before adding partialTick keeps the float small; for
        // example, tick 725 at partialTick 0.5 gives (5 + 0.5) × 2 = 11 degrees.
        poseStack.pushPose();
        // Turning into the facing first lets the item offsets stay in the north-facing frame.
        rotateToFacing(poseStack, facing);
        poseStack.translate(ITEM_X, ITEM_Y, ITEM_Z);
        // The spin comes after the move, so the item turns about its own centre over the table
        // rather than about the block corner.
        poseStack.mulPose(Axis.YP.rotationDegrees(angle));
        poseStack.scale(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
        itemRenderer.renderStatic(target, ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, bufferSource,
                blockEntity.getLevel(), 0);
        // Popping here leaves the pose unchanged for the base render that follows.
        poseStack.popPose();
    }
}
