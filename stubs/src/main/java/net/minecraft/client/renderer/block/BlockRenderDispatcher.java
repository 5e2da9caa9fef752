// Stand-in for Minecraft's BlockRenderDispatcher: only the members the mod calls, written from its callers. Hands out empty models; draws nothing.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class BlockRenderDispatcher {
    private final BlockColors blockColors;
    private final ModelBlockRenderer modelRenderer;
    private final Map<BlockState, BakedModel> models = new ConcurrentHashMap<>();

    public BlockRenderDispatcher(BlockColors blockColors) {
        this.blockColors = blockColors;
        this.modelRenderer = new ModelBlockRenderer(blockColors);
    }

    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, s -> new BakedModel() {
        });
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
    }

    public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState blockState, FluidState fluidState) {
    }
}
