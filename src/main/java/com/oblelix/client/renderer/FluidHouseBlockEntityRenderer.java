/*
 * Shows one villager inside a fluid house: the first villager slot whose PackedVillagerItem yields
 * a render entity. Nothing is drawn when the camouflage renderer handles the block or when there
 * is no level. The villager is placed and turned according to the house's facing plus an offset
 * from MultiHouseVillagerRotation, scaled down and posed straight ahead. It is then drawn through
 * the entity render dispatcher with shadows switched off.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.WorkHouseBlock;
import com.oblelix.blockentity.FluidHouseBlockEntity;
import com.oblelix.item.PackedVillagerItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FluidHouseBlockEntityRenderer implements BlockEntityRenderer<FluidHouseBlockEntity> {
    /**
     * Uniform scale that shrinks the full-size villager model to fit inside the house.
     */
    private static final float VILLAGER_SCALE = 0.44F;

    private final Minecraft minecraft;

    public FluidHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.minecraft = Minecraft.getInstance();
    }

    @Override
    public void render(FluidHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        Level level = blockEntity.getLevel();
        if (level == null) return;
        // Render the first villager found in the five villager slots
        for (int slot = 0; slot < FluidHouseBlockEntity.VILLAGER_SLOT_COUNT; slot++) {
            ItemStack packed = blockEntity.getItem(slot);
            if (packed.getItem() instanceof PackedVillagerItem packedVillagerItem) {
                AbstractVillager villager = packedVillagerItem.createRenderEntity(level, packed);
                // A null render entity moves the search on to the next slot.
                if (villager != null) {
                    renderVillager(villager, blockEntity.getBlockState().getValue(WorkHouseBlock.FACING),
                            partialTick, poseStack, bufferSource, packedLight,
                            MultiHouseVillagerRotation.offset(blockEntity, blockEntity.getBlockState().getValue(WorkHouseBlock.FACING)));
                    // Stops after the first villager, so later slots are never drawn.
                    return;
                }
            }
        }
    }

    private void renderVillager(AbstractVillager villager, Direction facing, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float rotationOffset) {
        poseStack.pushPose();
        // Base height 0.1 plus a per-villager offset from VillagerRenderPosition.
        poseStack.translate(getVillagerX(facing), 0.1F + VillagerRenderPosition.playerSkinYOffset(villager), getVillagerZ(facing));
        poseStack.mulPose(Axis.YP.rotationDegrees(getVillagerRotation(facing) + rotationOffset));
        poseStack.scale(VILLAGER_SCALE, VILLAGER_SCALE, VILLAGER_SCALE);
        // Resetting both the current and previous rotations gives zero interpolation with
        // partialTick, so the model faces exactly along the pose-stack rotation.
        villager.setYRot(0.0F);
        villager.setXRot(0.0F);
        villager.yHeadRot = 0.0F;
        villager.yHeadRotO = 0.0F;
        villager.yBodyRot = 0.0F;
        villager.yBodyRotO = 0.0F;
        // Ties animation time to the local player's tick count, or 0 when there is no player.
        villager.tickCount = minecraft.player == null ? 0 : minecraft.player.tickCount;
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        // Shadows are switched off only around this call and back on afterwards, because the
        // dispatcher is shared with all other entity rendering.
        dispatcher.setRenderShadow(false);
        // Draws with the fancy graphics setting forced for the duration of the call.
        RenderSystem.runAsFancy(() -> dispatcher.render(villager,
                0.0D, 0.0D, 0.0D, 0.0F, partialTick, poseStack, bufferSource, packedLight));
        dispatcher.setRenderShadow(true);
        poseStack.popPose();
    }

    /**
     * West-facing shifts the villager to x 0.6, east-facing to x 0.4, and all other facings stay
     * centred at 0.5.
     */
    private float getVillagerX(Direction facing) {
        return switch (facing) {
            case WEST -> 0.6F;
            case EAST -> 0.4F;
            default -> 0.5F;
        };
    }

    /**
     * North-facing places the villager at z 0.6 and south-facing at 0.4; the default branch (0.4)
     * only matters for UP or DOWN.
     */
    private float getVillagerZ(Direction facing) {
        return switch (facing) {
            case NORTH -> 0.6F;
            case SOUTH -> 0.4F;
            case WEST, EAST -> 0.5F;
            default -> 0.4F;
        };
    }

    /**
     * Turns the model to match the facing; for example, NORTH gives 180 degrees.
     */
    private float getVillagerRotation(Direction facing) {
        return switch (facing) {
            case SOUTH -> 0.0F;
            case WEST -> 270.0F;
            case NORTH -> 180.0F;
            case EAST -> 90.0F;
            default -> 0.0F;
        };
    }
}
