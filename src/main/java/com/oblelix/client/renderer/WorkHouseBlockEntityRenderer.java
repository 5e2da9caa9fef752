/*
 * Renders a work house block entity. If HouseCamouflageRenderer handles the block, nothing else is
 * drawn. Otherwise the first packed villager in the villager slots that yields a render entity is
 * drawn as a small figure inside the block. The figure is positioned, turned and scaled by the
 * block's facing through the getVillager* lookups. Its own rotations are zeroed, so the pose stack
 * alone sets its direction.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.WorkHouseBlock;
import com.oblelix.blockentity.WorkHouseBlockEntity;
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

public class WorkHouseBlockEntityRenderer<T extends WorkHouseBlockEntity> implements BlockEntityRenderer<T> {
    /**
     * Per-facing anchor points in block-local coordinates. The villager is shifted 0.1 from the
     * centre away from its facing side, so NORTH sits at z 0.6 and faces -Z.
     */
    private static final float NORTH_X = 0.5F;
    private static final float NORTH_Y = 0.1F;
    private static final float NORTH_Z = 0.6F;
    private static final float SOUTH_X = 0.5F;
    private static final float SOUTH_Y = 0.1F;
    private static final float SOUTH_Z = 0.4F;
    private static final float WEST_X = 0.6F;
    private static final float WEST_Y = 0.1F;
    private static final float WEST_Z = 0.5F;
    private static final float EAST_X = 0.4F;
    private static final float EAST_Y = 0.1F;
    private static final float EAST_Z = 0.5F;

    /**
     * Scale applied on all three axes, shrinking the villager model to 44% so it fits inside the
     * block.
     */
    private static final float VILLAGER_SCALE = 0.44F;

    private final Minecraft minecraft = Minecraft.getInstance();

    public WorkHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // A true result means the camouflage renderer took over this block, so no villager is
        // drawn.
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        Level level = blockEntity.getLevel();
        if (level == null) return;
        // Show the first packed villager found in the five villager slots
        for (int i = 0; i < WorkHouseBlockEntity.VILLAGER_SLOT_COUNT; i++) {
            ItemStack stack = blockEntity.getItem(WorkHouseBlockEntity.VILLAGER_SLOT_START + i);
            if (stack.getItem() instanceof PackedVillagerItem packedVillagerItem) {
                // A null render entity moves the search on to the next slot instead of stopping
                // it.
                AbstractVillager villager = packedVillagerItem.createRenderEntity(level, stack);
                if (villager != null) {
                    Direction facing = blockEntity.getBlockState().getValue(WorkHouseBlock.FACING);
                    renderVillager(villager, facing, partialTick, poseStack, bufferSource, packedLight);
                    return;
                }
            }
        }
    }

    private void renderVillager(AbstractVillager villager, Direction facing,
                                float partialTick, PoseStack poseStack,
                                MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();

        // The player-skin lift is added on top of the per-facing Y, for example 0.1 + 0.0375 =
        // 0.1375.
        poseStack.translate(
                getVillagerX(facing), getVillagerY(facing) + VillagerRenderPosition.playerSkinYOffset(villager),
                getVillagerZ(facing)
        );
        poseStack.mulPose(Axis.YP.rotationDegrees(getVillagerRotation(facing)));

        poseStack.scale(VILLAGER_SCALE, VILLAGER_SCALE, VILLAGER_SCALE);

        // Current and previous rotation values are both zeroed, so interpolating with partialTick
        // cannot produce a turn. Only the pose stack rotation orients the model.
        villager.setYRot(0.0F);
        villager.setXRot(0.0F);
        villager.yHeadRot = 0.0F;
        villager.yHeadRotO = 0.0F;
        villager.yBodyRot = 0.0F;
        villager.yBodyRotO = 0.0F;
        // The villager's tick count is set from the local player's, or 0 without one.
        villager.tickCount = minecraft.player == null ? 0 : minecraft.player.tickCount;

        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        // The dispatcher is the shared one used for world entities, so its shadow flag is turned
        // back on after this render.
        dispatcher.setRenderShadow(false);

        // The entity is drawn at the origin of the already transformed pose stack, under fancy
        // graphics.
        RenderSystem.runAsFancy(() -> dispatcher.render(
                villager, 0.0, 0.0, 0.0, 0.0F,
                partialTick, poseStack, bufferSource, packedLight
        ));

        dispatcher.setRenderShadow(true);

        poseStack.popPose();
    }

    private float getVillagerX(Direction facing) {
        return switch (facing) {
            case NORTH -> NORTH_X;
            case SOUTH -> SOUTH_X;
            case WEST -> WEST_X;
            case EAST -> EAST_X;
            // For facings other than the four horizontal ones, the four lookups together give
            // exactly the SOUTH pose: (0.5, 0.1, 0.4) with 0° rotation.
            default -> NORTH_X;
        };
    }

    private float getVillagerY(Direction facing) {
        return switch (facing) {
            case NORTH -> NORTH_Y;
            case SOUTH -> SOUTH_Y;
            case WEST -> WEST_Y;
            case EAST -> EAST_Y;
            default -> NORTH_Y;
        };
    }

    private float getVillagerZ(Direction facing) {
        return switch (facing) {
            case NORTH -> NORTH_Z;
            case SOUTH -> SOUTH_Z;
            case WEST -> WEST_Z;
            case EAST -> EAST_Z;
            default -> SOUTH_Z;
        };
    }

    private float getVillagerRotation(Direction facing) {
        return switch (facing) {
            case NORTH -> 180.0F;
            case SOUTH -> 0.0F;
            case WEST -> 270.0F;
            case EAST -> 90.0F;
            default -> 0.0F;
        };
    }
}
