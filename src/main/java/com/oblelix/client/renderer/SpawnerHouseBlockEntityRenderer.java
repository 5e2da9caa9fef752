/*
 * Draws a spawner house. If HouseCamouflageRenderer reports that it drew the block, nothing more
 * is drawn. Otherwise the house's villager is drawn, followed by a miniature of the configured
 * spawn entity type. A new entity is created from that type on every frame and its pose is frozen.
 * It is placed 0.2 blocks forward of the block centre toward the facing and spins while the house
 * runs. While stopped, it is held at 180 degrees.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.SpawnerHouseBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

public class SpawnerHouseBlockEntityRenderer implements BlockEntityRenderer<SpawnerHouseBlockEntity> {
    private static final double MOB_RENDER_CENTER_X = 0.5;
    private static final double MOB_RENDER_Y = 0.5;
    private static final double MOB_RENDER_CENTER_Z = 0.5;
    private static final double MOB_RENDER_FORWARD_OFFSET = 0.2;
    private static final float MOB_RENDER_SCALE = 0.15f;
    /**
     * Degrees of spin per game tick.
     */
    private static final float ACTIVE_ROTATION_SPEED = 4f;
    private static final float STOPPED_ROTATION_DEGREES = 180f;

    public SpawnerHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(SpawnerHouseBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        if (HouseCamouflageRenderer.render(be, poseStack, buffer, packedLight)) return;
        MachineHouseVillagerRenderer.render(be, partialTick, poseStack, buffer, packedLight);

        EntityType<?> entityType = be.getSpawnEntityType();
        if (entityType == null || be.getLevel() == null) return;

        // The entity is created fresh on each frame and is only used for drawing here.
        Entity entity = entityType.create(be.getLevel());
        if (entity == null) return;

        boolean active = be.isRunning();
        freezeEntityPose(entity);
        // Example: game time 100 with partial tick 0.5 gives 100.5 × 4 = 402, which wraps to 42
        // degrees. The modulo is taken on the double before the float cast.
        float rotation = active
                ? (float) (((be.getLevel().getGameTime() + (double) partialTick) * ACTIVE_ROTATION_SPEED) % 360.0)
                : STOPPED_ROTATION_DEGREES;
        // A stopped house passes partial tick 0, so interpolated animation stays still.
        float renderPartial = active ? partialTick : 0f;
        double offsetX = getFacingAdjustedX(be.getBlockState().getValue(MachineHouseBlock.FACING));
        double offsetZ = getFacingAdjustedZ(be.getBlockState().getValue(MachineHouseBlock.FACING));

        poseStack.pushPose();
        poseStack.translate(offsetX, MOB_RENDER_Y, offsetZ);
        // The rotation comes after the translation, so the mob spins in place rather than orbiting
        // the block centre.
        poseStack.mulPose(new Quaternionf().rotateY((float) Math.toRadians(rotation)));
        poseStack.scale(MOB_RENDER_SCALE, MOB_RENDER_SCALE, MOB_RENDER_SCALE);

        Minecraft.getInstance().getEntityRenderDispatcher()
                .render(entity, 0, 0, 0, 0, renderPartial, poseStack, buffer, packedLight);

        poseStack.popPose();
    }

    /**
     * tickCount and every current and previous yaw and pitch are cleared, so the pose stack
     * rotation is the only thing that turns the mob.
     */
    private static void freezeEntityPose(Entity entity) {
        entity.tickCount = 0;
        entity.setYRot(0);
        entity.setXRot(0);
        entity.yRotO = 0;
        entity.xRotO = 0;
        if (entity instanceof LivingEntity livingEntity) {
            livingEntity.yBodyRot = 0;
            livingEntity.yBodyRotO = 0;
            livingEntity.yHeadRot = 0;
            livingEntity.yHeadRotO = 0;
        }
    }

    /**
     * Example: facing NORTH has step X 0 and step Z -1, giving X 0.5 and Z 0.3.
     */
    private static double getFacingAdjustedX(Direction direction) {
        return MOB_RENDER_CENTER_X + (direction.getStepX() * MOB_RENDER_FORWARD_OFFSET);
    }

    private static double getFacingAdjustedZ(Direction direction) {
        return MOB_RENDER_CENTER_Z + (direction.getStepZ() * MOB_RENDER_FORWARD_OFFSET);
    }
}
