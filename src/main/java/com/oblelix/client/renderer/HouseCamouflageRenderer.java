/*
 * Replaces a work house's normal rendering with a camouflage block state when its block entity
 * exposes one. Callers test the boolean result and stop their own drawing when it is true.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.blockentity.HouseAppearanceBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

/** 工作屋 BER 的统一外壳渲染入口。 */
public final class HouseCamouflageRenderer {
    private HouseCamouflageRenderer() {
    }

    /** 如存在有效伪装则独占本次 BER 渲染。 */
    public static boolean render(BlockEntity blockEntity, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Other block entities and a null camouflage both return false, leaving the caller to draw
        // as usual.
        if (!(blockEntity instanceof HouseAppearanceBlockEntity host)) {
            return false;
        }
        BlockState camouflage = host.getCamouflageState();
        if (camouflage == null) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        BlockRenderDispatcher dispatcher = minecraft.getBlockRenderer();
        Level level = blockEntity.getLevel();
        // Without a level, or for shapes other than MODEL, it falls back to the plain single-block
        // path; this branch still returns true.
        if (level == null || camouflage.getRenderShape() != RenderShape.MODEL) {
            dispatcher.renderSingleBlock(camouflage, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY);
            return true;
        }

        BakedModel model = dispatcher.getBlockModel(camouflage);
        // A seed taken from the position keeps randomised model variants identical every frame;
        // the same seed feeds both the render-type query and tesselation.
        long seed = camouflage.getSeed(blockEntity.getBlockPos());
        ModelData modelData = model.getModelData(level, blockEntity.getBlockPos(), camouflage, ModelData.EMPTY);
        // One pass per render type the model reports, each into its own buffer converted by
        // getMovingBlockRenderType.
        for (RenderType renderType : model.getRenderTypes(camouflage, RandomSource.create(seed), modelData)) {
            // Tesselates against the level and position with side checks on, so faces are culled
            // against neighbouring blocks; packedLight is not used in this branch.
            dispatcher.getModelRenderer().tesselateBlock(
                    level,
                    model,
                    camouflage,
                    blockEntity.getBlockPos(),
                    poseStack,
                    bufferSource.getBuffer(RenderTypeHelper.getMovingBlockRenderType(renderType)),
                    true,
                    RandomSource.create(seed),
                    seed,
                    OverlayTexture.NO_OVERLAY,
                    modelData,
                    renderType);
        }
        return true;
    }
}
