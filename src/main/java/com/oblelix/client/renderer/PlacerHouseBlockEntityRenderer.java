/*
 * Adds a translucent preview of a moving structure's destination on top of the machine house
 * rendering. In moving mode, with the preview visible and the structure not yet placed, each
 * structure block is rotated to the moving facing and offset from the target origin. It is then
 * drawn relative to the machine. Blocks that already match the world are skipped. Blocks over air
 * are drawn as a faded ghost, and blocks over anything else as a red overlay that shows through
 * terrain. A wrapper level lets preview blocks see each other for culling and forces full light. A
 * wider bounding box and off-screen flag keep the preview drawn away from the machine.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.oblelix.blockentity.PlacerHouseBlockEntity;
import com.oblelix.util.MovingStructureData;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public class PlacerHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<PlacerHouseBlockEntity> {
    /**
     * Both variants use translucent block-sheet shading with no face culling. The see-through
     * variant also turns off depth testing and writes colour only, so it shows through blocks and
     * never hides later geometry.
     */
    private static RenderType previewType(String name, boolean seeThroughBlocks) {
        RenderType.CompositeState.CompositeStateBuilder state = RenderType.CompositeState.builder()
                .setLightmapState(RenderType.LIGHTMAP)
                .setShaderState(RenderType.RENDERTYPE_TRANSLUCENT_SHADER)
                .setTextureState(RenderType.BLOCK_SHEET_MIPPED)
                .setTransparencyState(RenderType.TRANSLUCENT_TRANSPARENCY)
                .setCullState(RenderType.NO_CULL)
                .setOutputState(RenderType.TRANSLUCENT_TARGET);
        if (seeThroughBlocks) {
            state.setDepthTestState(RenderType.NO_DEPTH_TEST)
                    .setWriteMaskState(RenderType.COLOR_WRITE);
        }
        return RenderType.create("oblelix:placer_moving_" + name, DefaultVertexFormat.BLOCK,
                VertexFormat.Mode.QUADS, 786432, true, true,
                state.createCompositeState(true));
    }

    /**
     * GHOST is depth-tested. CONFLICT is the see-through variant.
     */
    private static final RenderType GHOST = previewType("ghost", false);
    private static final RenderType CONFLICT = previewType("conflict", true);

    private final Minecraft minecraft = Minecraft.getInstance();

    public PlacerHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(PlacerHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // The house itself is always drawn first. The preview is only added on top.
        super.render(blockEntity, partialTick, poseStack, buffers, packedLight, packedOverlay);
        MovingStructureData structure = blockEntity.getMovingStructure();
        if (!blockEntity.isMovingMode() || !blockEntity.isPreviewVisible() || blockEntity.isStructurePlaced()
                || structure == null || blockEntity.getLevel() == null) {
            return;
        }

        Direction facing = blockEntity.movingFacing();
        BlockPos targetOrigin = blockEntity.movingTargetOrigin(structure);
        BlockPos machinePos = blockEntity.getBlockPos();
        // The first pass builds the full rotated target map before any drawing, so each tesselated
        // block can see every other preview block through PreviewBlockGetter. If two entries share
        // a target, the later one wins.
        Map<BlockPos, BlockState> targetStates = new HashMap<>();
        for (MovingStructureData.Entry entry : structure.blocks()) {
            BlockPos target = targetOrigin.offset(structure.rotateRelative(entry.relativePos(), facing));
            targetStates.put(target, structure.rotateState(entry.state(), facing));
        }

        BlockAndTintGetter previewLevel = new PreviewBlockGetter(blockEntity.getLevel(), targetStates);
        // One random source is shared by all blocks. Each tesselateBlock call gets that block's
        // positional seed, so random model variants stay stable from frame to frame.
        var random = RandomSource.create();
        for (MovingStructureData.Entry entry : structure.blocks()) {
            BlockPos target = targetOrigin.offset(structure.rotateRelative(entry.relativePos(), facing));
            BlockState state = structure.rotateState(entry.state(), facing);
            BlockState current = blockEntity.getLevel().getBlockState(target);
            if (current.equals(state)) {
                continue;
            }
            // GHOST uses -1 channels, which keep the model's own colours, at 45% alpha. CONFLICT
            // forces the colour to (255, 35, 35) at 62% alpha.
            VertexConsumer vertices = current.isAir()
                    ? new ColorConsumer(buffers.getBuffer(GHOST), -1, -1, -1, 0.45F)
                    : new ColorConsumer(buffers.getBuffer(CONFLICT), 255, 35, 35, 0.62F);
            poseStack.pushPose();
            // The pose stack starts at the machine's block, so the world target is made relative
            // to it.
            poseStack.translate(target.getX() - machinePos.getX(), target.getY() - machinePos.getY(),
                    target.getZ() - machinePos.getZ());
            // Passing previewLevel rather than the real level makes face culling and lighting see
            // preview states and full brightness.
            minecraft.getBlockRenderer().getModelRenderer().tesselateBlock(previewLevel,
                    minecraft.getBlockRenderer().getBlockModel(state), state, target, poseStack,
                    vertices, true, random, state.getSeed(target), packedOverlay);
            poseStack.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen(PlacerHouseBlockEntity blockEntity) {
        // While moving, the preview can lie outside the machine's own bounds, so frustum culling
        // must not hide it.
        return blockEntity.isMovingMode();
    }

    @Override
    public int getViewDistance() {
        return 256;
    }

    @Override
    public AABB getRenderBoundingBox(PlacerHouseBlockEntity blockEntity) {
        // The box around the rotated structure at its target is grown by one block and then merged
        // with the machine's block, so both stay inside the render bounds.
        MovingStructureData structure = blockEntity.getMovingStructure();
        if (structure == null || !blockEntity.isMovingMode()) {
            return super.getRenderBoundingBox(blockEntity);
        }
        BlockPos origin = blockEntity.movingTargetOrigin(structure);
        return structure.boxAt(origin, blockEntity.movingFacing())
                .inflate(1.0D)
                .minmax(new AABB(blockEntity.getBlockPos()));
    }

    /**
     * Recolours every vertex before it reaches the delegate. A negative channel keeps the incoming
     * value. Alpha is scaled, so for example 255 × 0.45 = 114.75 rounds to 115.
     */
    private static final class ColorConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final int r;
        private final int g;
        private final int b;
        private final float alpha;

        private ColorConsumer(VertexConsumer delegate, int r, int g, int b, float alpha) {
            this.delegate = delegate;
            this.r = r;
            this.g = g;
            this.b = b;
            this.alpha = alpha;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            this.delegate.setColor(
                    this.r < 0 ? red : this.r,
                    this.g < 0 ? green : this.g,
                    this.b < 0 ? blue : this.b,
                    Math.round(alpha * this.alpha));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            this.delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            this.delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            this.delegate.setNormal(x, y, z);
            return this;
        }
    }

    /**
     * Overlays preview block states on a real level. Everything except block and fluid state,
     * shade and brightness is delegated to that level.
     */
    private record PreviewBlockGetter(BlockAndTintGetter delegate, Map<BlockPos, BlockState> states)
            implements BlockAndTintGetter {
        @Override
        @Nullable
        public BlockEntity getBlockEntity(BlockPos pos) {
            return this.delegate.getBlockEntity(pos);
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Preview states take priority. Positions outside the map fall back to the real level.
            return this.states.getOrDefault(pos, this.delegate.getBlockState(pos));
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // The fluid is derived from the overridden state, so a waterlogged preview block
            // reports its water.
            return this.getBlockState(pos).getFluidState();
        }

        @Override
        public float getShade(Direction direction, boolean shade) {
            // A fixed shade of 1 removes the directional darkening of faces.
            return 1.0F;
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return this.delegate.getLightEngine();
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            return this.delegate.getBlockTint(pos, resolver);
        }

        @Override
        public int getHeight() {
            return this.delegate.getHeight();
        }

        @Override
        public int getMinBuildHeight() {
            return this.delegate.getMinBuildHeight();
        }

        @Override
        public int getBrightness(LightLayer layer, BlockPos pos) {
            // Both brightness queries report 15, so the preview is fully lit whatever the real
            // light is.
            return 15;
        }

        @Override
        public int getRawBrightness(BlockPos pos, int amount) {
            return 15;
        }

    }
}
