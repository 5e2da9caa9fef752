// Stand-in for Minecraft's EntityRenderDispatcher: only the members the mod calls, written from its callers. Runs the renderer registered for the entity's type; buffers draw nothing.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final ItemRenderer itemRenderer;
    private final EntityModelSet entityModels;
    private final Font font;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private boolean shouldRenderShadow = true;

    public EntityRenderDispatcher(Minecraft minecraft, ItemRenderer itemRenderer, EntityModelSet entityModels, Font font) {
        this.minecraft = minecraft;
        this.itemRenderer = itemRenderer;
        this.entityModels = entityModels;
        this.font = font;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // Renderers are created lazily per type here, while Minecraft builds them all when
        // resources reload.
        EntityType<?> type = entity.getType();
        EntityRenderer<?> renderer = renderers.get(type);
        if (renderer == null) {
            EntityRendererProvider<?> provider = EntityRenderers.getProvider(type);
            if (provider == null) {
                return null;
            }
            renderer = provider.create(context());
            renderers.put(type, renderer);
        }
        return (EntityRenderer<? super T>) renderer;
    }

    /** The context renderers are built with (also handed to NeoForge's AddLayers event). */
    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, itemRenderer, minecraft.getBlockRenderer(), entityModels, font);
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yRot, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) {
            return;
        }
        // Unlike Minecraft, this stub draws no shadow, flame or hitbox and adds no render offset;
        // it only translates to the position and runs the renderer.
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.render(entity, yRot, partialTick, pose, buffers, light);
        pose.popPose();
    }

    public void setRenderShadow(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    public boolean shouldRenderShadow() {
        return shouldRenderShadow;
    }
}
