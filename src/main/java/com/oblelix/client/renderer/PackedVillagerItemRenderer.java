/*
 * Draws a PackedVillagerItem stack as a small 3D villager model instead of a flat icon. A lazily
 * created singleton asks the item for a throwaway villager built from the stack and zeroes that
 * villager's rotations. It then draws the villager through the entity render dispatcher inside a
 * pushed pose, with the turn, scale and height chosen per display context.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.item.PackedVillagerItem;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PackedVillagerItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Created on the first getInstance call and reused afterwards. The creation is not
     * synchronized.
     */
    private static PackedVillagerItemRenderer INSTANCE;

    private final Minecraft minecraft;

    private PackedVillagerItemRenderer(Minecraft minecraft) {
        super(minecraft.getBlockEntityRenderDispatcher(), minecraft.getEntityModels());
        this.minecraft = minecraft;
    }

    public static PackedVillagerItemRenderer getInstance() {
        Minecraft minecraft = Minecraft.getInstance();
        if (INSTANCE == null) {
            INSTANCE = new PackedVillagerItemRenderer(minecraft);
        }
        return INSTANCE;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext,
                              PoseStack poseStack, MultiBufferSource buffers,
                              int packedLight, int packedOverlay) {
        AbstractVillager villager = createVillagerForRender(stack);
        // Nothing is drawn when no client level is loaded or the item cannot produce an entity.
        if (villager == null) return;

        poseStack.pushPose();

        // The half-block shift comes before the rotation, so the model turns about the centre of
        // the item's space.
        poseStack.translate(0.5f, 0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(getYRotation(displayContext)));

        // The offset is passed to the dispatcher after scaling, so it is measured in scaled units.
        // For an adult in the GUI, 0.2 × 0.44 ≈ 0.088 blocks.
        float yOffset = getRenderYOffset(displayContext, villager.isBaby());
        float scale = getScale(displayContext, villager.isBaby());
        poseStack.scale(scale, scale, scale);

        // Current and previous rotations are both cleared, so interpolation cannot turn the model.
        // All yaw comes from getYRotation.
        villager.setYRot(0);
        villager.setXRot(0);
        villager.yHeadRot = 0;
        villager.yHeadRotO = 0;
        villager.yBodyRot = 0;
        villager.yBodyRotO = 0;

        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        // Shadows are switched off only around this draw and then switched back on, because the
        // dispatcher is the client's shared one.
        dispatcher.setRenderShadow(false);
        RenderSystem.runAsFancy(() -> {
            dispatcher.render(villager, 0, yOffset, 0,
                    0f, 1.0f, poseStack, buffers, packedLight);
        });
        dispatcher.setRenderShadow(true);

        poseStack.popPose();
    }

    @Nullable
    private AbstractVillager createVillagerForRender(ItemStack stack) {
        Level level = minecraft.level;
        if (level == null) return null;

        if (stack.getItem() instanceof PackedVillagerItem packedVillagerItem) {
            AbstractVillager entity = packedVillagerItem.createRenderEntity(level, stack);
            if (entity == null) return null;
            // Copies the player's tick count so the villager's tick-driven animation moves on. It
            // falls back to 0 when there is no player.
            entity.tickCount = minecraft.player == null ? 0 : minecraft.player.tickCount;
            return entity;
        }
        return null;
    }

    /**
     * Examples: a baby held in the hand gets 0.6 × 0.72 = 0.432, and an adult on the ground gets
     * 0.44 × 0.55 = 0.242.
     */
    private float getScale(ItemDisplayContext displayContext, boolean baby) {
        float baseScale = baby ? 0.6f : 0.44f;
        return switch (displayContext) {
            case GUI -> baseScale;
            case GROUND -> baseScale * 0.55f;
            case FIXED -> baseScale * 0.7f;
            case FIRST_PERSON_LEFT_HAND, THIRD_PERSON_LEFT_HAND,
                 FIRST_PERSON_RIGHT_HAND, THIRD_PERSON_RIGHT_HAND -> baseScale * 0.72f;
            default -> baseScale;
        };
    }

    /**
     * Example: GUI gives 0.7 − 0.5 = 0.2, and hand contexts give 0.62.
     */
    private float getRenderYOffset(ItemDisplayContext displayContext, boolean baby) {
        float baseOffset = baby ? 0.7f : 0.7f;
        return switch (displayContext) {
            case GUI -> baseOffset - 0.5f;
            case GROUND -> baseOffset - 0.1f;
            case FIXED -> baseOffset - 0.05f;
            case FIRST_PERSON_LEFT_HAND, THIRD_PERSON_LEFT_HAND,
                 FIRST_PERSON_RIGHT_HAND, THIRD_PERSON_RIGHT_HAND -> baseOffset - 0.08f;
            default -> baseOffset;
        };
    }

    private float getYRotation(ItemDisplayContext displayContext) {
        return switch (displayContext) {
            // FIXED turns the model fully around. Left-hand contexts use +30 to mirror the -30
            // used everywhere else.
            case FIXED -> 180f;
            case FIRST_PERSON_LEFT_HAND, THIRD_PERSON_LEFT_HAND -> 30f;
            default -> -30f;
        };
    }
}
