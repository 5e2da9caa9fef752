/*
 * Block entity renderer for the house block that hands all drawing to
 * MachineHouseVillagerRenderer.render. It passes every render argument except packedOverlay. The
 * constructor keeps nothing from the provider context, so the renderer holds no state of its own.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.blockentity.WorldHouseBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public class WorldHouseBlockEntityRenderer implements BlockEntityRenderer<WorldHouseBlockEntity> {
    public WorldHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WorldHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        MachineHouseVillagerRenderer.render(
                blockEntity,
                partialTick,
                poseStack,
                bufferSource,
                packedLight
        );
    }
}
