// Stand-in for Minecraft's LivingEntityRenderer: only the members the mod calls, written from its callers. Poses the model, runs its layers, emits nothing.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    // Redeclared so this class itself carries getTextureLocation(Entity) (as a bridge) for mixins that shadow it.
    @Override
    public abstract ResourceLocation getTextureLocation(T entity);

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // NeoForge's hook: a cancelled Pre event replaces this render.
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, packedLight)).isCanceled()) return;
        pose.pushPose();
        float ageInTicks = entity.tickCount + partialTick;
        setupRotations(entity, pose, ageInTicks, entityYaw, partialTick, 1.0F);
        scale(entity, pose, partialTick);
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        // Limb swing, head yaw and pitch are passed as zero here, and the translucent and glowing
        // flags below are always false; Minecraft works them out from the entity and the viewer.
        model.setupAnim(entity, 0.0F, 0.0F, ageInTicks, 0.0F, 0.0F);
        RenderType type = getRenderType(entity, !entity.isInvisible(), false, false);
        if (type != null) {
            model.renderToBuffer(pose, buffers.getBuffer(type), packedLight, getOverlayCoords(entity, 0.0F), -1);
        }
        for (RenderLayer<T, M> layer : layers) {
            layer.render(pose, buffers, packedLight, entity, 0.0F, 0.0F, partialTick, ageInTicks, 0.0F, 0.0F);
        }
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = getTextureLocation(entity);
        if (translucent) {
            return RenderType.itemEntityTranslucentCull(texture);
        } else if (bodyVisible) {
            return model.renderType(texture);
        } else {
            return glowing ? RenderType.outline(texture) : null;
        }
    }

    protected void scale(T entity, PoseStack pose, float partialTick) {
    }

    protected void setupRotations(T entity, PoseStack pose, float bob, float yBodyRot, float partialTick, float scale) {
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
    }

    /**
     * The entity is ignored here and the hurt flag is always false, while Minecraft sets it from
     * hurt or death time to tint the mob red.
     */
    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress), OverlayTexture.v(false));
    }
}
