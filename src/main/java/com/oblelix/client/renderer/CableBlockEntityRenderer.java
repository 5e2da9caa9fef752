/*
 * Draws each moving parcel of the cable's two lanes as a small item or fluid block sliding through
 * the block. For every lane it turns world time since the lane's start into progress along a path
 * of legs, 8 ticks per leg, and draws only while that progress lies within this cable's own leg.
 * Within the leg it moves the parcel from the entry face to the centre, then out to the exit face.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.blockentity.CableBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/*
 * Renders the items or fluids travelling through the cable's two lanes. A
 * parcel moves from the entry face to the centre during the first half of its
 * leg and from the centre to the exit face during the second half.
 */
public class CableBlockEntityRenderer implements BlockEntityRenderer<CableBlockEntity> {
    public CableBlockEntityRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public void render(CableBlockEntity cable, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (cable.getLevel() == null) return;
        for (int lane = 0; lane < 2; lane++) {
            if (!cable.hasVisual(lane)) continue;
            int pathLength = cable.visualPathLength(lane);
            if (pathLength <= 0) continue;
            // Each leg takes 8 ticks: a path of 3 legs gives totalTicks 24, so pathProgress works
            // out to elapsed / 8 whatever the length.
            double totalTicks = cable.visualPathLength(lane) * 8.0D;
            // partialTick adds the fraction of the current tick, so the parcel moves smoothly
            // between game ticks.
            double elapsed = cable.getLevel().getGameTime() + partialTick - cable.visualStart(lane);
            double pathProgress = elapsed / totalTicks * pathLength;
            int pathIndex = cable.visualPathIndex(lane);
            // Parcels on other cables' legs, or not yet started or already finished, are skipped:
            // with pathIndex 1, progress 1.5 is drawn here, while 0.9 and 2.0 are not.
            if (pathProgress < pathIndex || pathProgress >= pathIndex + 1.0D) continue;
            Direction from = cable.visualFrom(lane);
            Direction to = cable.visualTo(lane);
            double legProgress = pathProgress - pathIndex;
            // legProgress 0 puts the parcel half a block toward the entry face, 0.25 a quarter
            // block, 0.5 at the centre, and 1 half a block toward the exit face.
            Vec3 offset = legProgress < 0.5D
                    ? Vec3.atLowerCornerOf(from.getNormal()).scale(0.5D * (1.0D - legProgress * 2.0D))
                    : Vec3.atLowerCornerOf(to.getNormal()).scale(0.5D * ((legProgress - 0.5D) * 2.0D));
            pose.pushPose();
            pose.translate(0.5D + offset.x, 0.5D + offset.y, 0.5D + offset.z);
            // An item wins over a fluid when both are set; a lane with neither is only pushed and
            // popped.
            if (!cable.visualItem(lane).isEmpty()) {
                pose.mulPose(Axis.YP.rotationDegrees(45.0F));
                pose.scale(0.1F, 0.1F, 0.1F);
                Minecraft.getInstance().getItemRenderer().renderStatic(cable.visualItem(lane),
                        ItemDisplayContext.FIXED, light, overlay, pose, buffers, cable.getLevel(),
                        cable.getBlockPos().hashCode() + lane);
            } else if (cable.visualFluid(lane) != Fluids.EMPTY) {
                // Shifting back by half of the 0.18 scale centres the shrunken fluid block on the
                // parcel point instead of starting its corner there.
                pose.translate(-0.09D, -0.09D, -0.09D);
                pose.scale(0.18F, 0.18F, 0.18F);
                Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                        cable.visualFluid(lane).defaultFluidState().createLegacyBlock(),
                        pose, buffers, light, overlay);
            }
            // Popping per lane keeps one lane's translation and scaling from adding onto the next
            // lane's.
            pose.popPose();
        }
    }
}
