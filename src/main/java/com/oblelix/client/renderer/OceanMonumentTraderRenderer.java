/*
 * Draws the ocean monument trader with the shared structure-trader texture setup. While the trader
 * is in water or a bubble column, it tips the model onto its front so it lies horizontal.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.npc.WanderingTrader;

public class OceanMonumentTraderRenderer extends StructureTraderRenderer {
    public OceanMonumentTraderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, "ocean_monument");
    }

    @Override
    protected void setupRotations(WanderingTrader entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks, float scale) {
        super.setupRotations(entity, poseStack, ageInTicks, rotationYaw, partialTicks, scale);
        if (entity.isInWaterOrBubble()) {
            // Translating up 0.9, rotating -90 degrees about X, then translating back pivots the
            // model about a point 0.9 blocks above its feet instead of about its feet.
            poseStack.translate(0.0F, 0.9F, 0.0F);
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            poseStack.translate(0.0F, -0.9F, 0.0F);
        }
    }
}
