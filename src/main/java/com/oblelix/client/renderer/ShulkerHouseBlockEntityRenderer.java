/*
 * Draws the shulker house: the work-house villager plus a purple shulker shell made of a baked
 * base and lid model. The lid's height is recomputed each frame from the level's game time. The
 * shell is turned to the house's facing and scaled from model pixels down to the shared
 * workstation spot. A camouflaged house skips both the shell and the villager.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.oblelix.block.WorkHouseBlock;
import com.oblelix.blockentity.ShulkerHouseBlockEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * The shulker house: the work-house villager plus a small purple shulker shell at the workstation
 * spot whose lid slowly opens and closes.
 */
public class ShulkerHouseBlockEntityRenderer extends WorkHouseBlockEntityRenderer<ShulkerHouseBlockEntity> {
    /**
     * The constructor bakes the shell from this layer, so the definition built by createShellLayer
     * must be known under this location before the renderer is created.
     */
    public static final ModelLayerLocation SHELL_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("oblelix", "shulker_house_shell"), "main");
    private static final ResourceLocation SHELL_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/shulker/shulker_purple.png");
    /**
     * Same spot and size as the other houses' props: x 0.3125–0.6875, y 0.125, z 0.125–0.5 in the
     * north-facing frame. The model is built in pixels, so it is scaled by 0.375 / 16.
     */
    private static final float SHELL_X = 0.3125F;
    private static final float SHELL_Y = 0.125F;
    private static final float SHELL_Z = 0.125F;
    private static final float SHELL_SCALE = 0.375F / 16.0F;
    /**
     * The lid rises at most 6 pixels, following a sine over about 6 seconds, and stays shut for
     * the lower half of the wave.
     */
    private static final float LID_MAX_RISE = 6.0F;
    private static final float LID_SPEED = 0.05F;

    /**
     * One renderer draws every shulker house, so the lid part is shared. Its y is overwritten
     * before each draw, and nothing carries over from one house to the next.
     */
    private final ModelPart lid;
    private final ModelPart base;

    public ShulkerHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
        ModelPart root = context.bakeLayer(SHELL_LAYER);
        // These child names must match the ones added in createShellLayer, or getChild finds
        // nothing.
        this.lid = root.getChild("lid");
        this.base = root.getChild("base");
    }

    /**
     * A 16×16 shell: an 8-pixel base and a 12-pixel lid over it, mapped onto the 64×64 shulker
     * texture.
     */
    public static LayerDefinition createShellLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The lid spans y 4–16 and the base y 0–8, so at rest they overlap and the closed shell is
        // 16 pixels tall.
        root.addOrReplaceChild("lid", CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, 0.0F, 0.0F, 16.0F, 12.0F, 16.0F),
                PartPose.offset(0.0F, 4.0F, 0.0F));
        root.addOrReplaceChild("base", CubeListBuilder.create().texOffs(0, 28).addBox(0.0F, 0.0F, 0.0F, 16.0F, 8.0F, 16.0F),
                PartPose.ZERO);
        // The 64×64 size is what the texOffs coordinates of both parts are measured against.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void render(ShulkerHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Checked first so that a disguised house draws neither the shell nor the villager.
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        renderShell(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    private void renderShell(ShulkerHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = blockEntity.getBlockState().getValue(WorkHouseBlock.FACING);
        // Adding partialTick smooths the lid between ticks. With no level the time is 0, so sin
        // gives 0 and the lid stays shut.
        double time = blockEntity.getLevel() == null ? 0.0D : blockEntity.getLevel().getGameTime() + (double) partialTick;
        // Period is 2π / 0.05 ≈ 126 ticks, about 6.3 s at 20 ticks a second. At time 31.4,
        // sin(1.57) ≈ 1 gives y = 4 + 6 = 10, fully open. Negative sine values clamp to 0, leaving
        // y at its rest value of 4.
        lid.y = 4.0F + Math.max(0.0F, (float) Math.sin(time * LID_SPEED)) * LID_MAX_RISE;

        poseStack.pushPose();
        poseStack.translate(0.5F, 0.0F, 0.5F);
        // Same angles as rotateToFacing, turning about the block's vertical centre line so the
        // shell lands where the other houses' props do.
        poseStack.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        }));
        poseStack.translate(-0.5F, 0.0F, -0.5F);
        // Translating before scaling keeps the offset in block units. The 16-pixel model then
        // shrinks to 16 × 0.375 / 16 = 0.375 block.
        poseStack.translate(SHELL_X, SHELL_Y, SHELL_Z);
        poseStack.scale(SHELL_SCALE, SHELL_SCALE, SHELL_SCALE);
        // This render type does not cull back faces, so the open lid's inner faces still show.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(SHELL_TEXTURE));
        base.render(poseStack, consumer, packedLight, packedOverlay);
        lid.render(poseStack, consumer, packedLight, packedOverlay);
        // Popping restores the pose, so super.render draws the villager in the unmodified block
        // frame.
        poseStack.popPose();
    }
}
