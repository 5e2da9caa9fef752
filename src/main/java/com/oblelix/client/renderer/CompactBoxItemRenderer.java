package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.item.CompactBoxItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Item renderer of the compact box once it has a registered item: the box looks like the item it
 * holds, slightly smaller, in every display context. An unregistered box never reaches it, because
 * the oblelix:registered item property keeps it on its plain model.
 */
public class CompactBoxItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final float STORED_SCALE = 0.8F;

    private static CompactBoxItemRenderer instance;

    private final Minecraft minecraft;

    private CompactBoxItemRenderer(Minecraft minecraft) {
        super(minecraft.getBlockEntityRenderDispatcher(), minecraft.getEntityModels());
        this.minecraft = minecraft;
    }

    /**
     * Created lazily on first use, like the packed villager renderer. Not synchronized: items are
     * only drawn on the render thread.
     */
    public static CompactBoxItemRenderer getInstance() {
        if (instance == null) {
            instance = new CompactBoxItemRenderer(Minecraft.getInstance());
        }
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (!CompactBoxItem.isRegistered(stack)) {
            return;
        }
        ItemStack stored = CompactBoxItem.getStoredItem(stack);
        if (stored.isEmpty() || stored.getItem() == stack.getItem()) {
            return;
        }
        poseStack.pushPose();
        // The renderer works in a 0..1 block; the stored item is drawn about its centre.
        poseStack.translate(0.5F, 0.5F, 0.5F);
        poseStack.scale(STORED_SCALE, STORED_SCALE, STORED_SCALE);
        minecraft.getItemRenderer().renderStatic(stored, displayContext, packedLight, packedOverlay, poseStack, buffers,
                minecraft.level, 0);
        poseStack.popPose();
    }
}
