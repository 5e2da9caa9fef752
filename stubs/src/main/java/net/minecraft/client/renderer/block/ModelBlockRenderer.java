// Stand-in for Minecraft's ModelBlockRenderer: only the members the mod calls, written from its callers. Draws nothing; keeps the block states it was asked to draw.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    private final BlockColors blockColors;
    private final List<BlockState> tesselated = new ArrayList<>();

    public ModelBlockRenderer(BlockColors blockColors) {
        this.blockColors = blockColors;
    }

    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack pose,
                               VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay) {
        tesselateBlock(level, model, state, pos, pose, consumer, checkSides, random, seed, packedOverlay, ModelData.EMPTY, null);
    }

    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack pose,
                               VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay,
                               ModelData modelData, RenderType renderType) {
        tesselated.add(state);
    }

    public List<BlockState> tesselated() {
        return tesselated;
    }
}
