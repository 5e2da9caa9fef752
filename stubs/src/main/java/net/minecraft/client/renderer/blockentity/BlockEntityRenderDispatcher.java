// Stand-in for Minecraft's BlockEntityRenderDispatcher: only the members the mod calls, written from its callers. Runs the renderer registered for a block entity's type; buffers draw nothing.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private final BlockEntityRendererProvider.Context context;

    public BlockEntityRenderDispatcher(Font font, EntityModelSet entityModels, BlockRenderDispatcher blockRenderer,
                                       ItemRenderer itemRenderer) {
        this.context = new BlockEntityRendererProvider.Context(this, blockRenderer, itemRenderer, entityModels, font);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        // Renderers are created lazily here, on the first request for each type; Minecraft builds
        // them all when resources reload.
        BlockEntityType<?> type = blockEntity.getType();
        BlockEntityRenderer<?> renderer = renderers.get(type);
        if (renderer == null) {
            BlockEntityRendererProvider<?> provider = BlockEntityRenderers.getProvider(type);
            if (provider == null) {
                return null;
            }
            renderer = provider.create(context);
            renderers.put(type, renderer);
        }
        return (BlockEntityRenderer<E>) renderer;
    }

    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer != null) {
            // Light is always full brightness here, while Minecraft reads it from the block
            // entity's level; this stub also skips Minecraft's level and distance checks.
            renderer.render(blockEntity, partialTick, pose, buffers, 15728880, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        }
    }

    public <E extends BlockEntity> boolean renderItem(E blockEntity, PoseStack pose, MultiBufferSource buffers,
                                                      int packedLight, int packedOverlay) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null) {
            return true;
        }
        renderer.render(blockEntity, 0.0F, pose, buffers, packedLight, packedOverlay);
        return false;
    }
}
