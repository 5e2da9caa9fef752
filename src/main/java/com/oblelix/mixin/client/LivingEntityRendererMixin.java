/*
 * Client render hooks for living entities. One hook swaps a villager's render type for one built
 * on a recolored costume texture. The other pitches swimming ocean-monument wandering traders 90
 * degrees about the X axis. The render-type hook asks the texture cache for a replacement, keyed
 * by the villager and its normal texture, and overrides the renderer's choice only when the cache
 * returns a different location. The rotation hook runs at the tail of setupRotations, so its tilt
 * stacks on top of the rotations already applied.
 */
package com.oblelix.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.client.VillagerCostumeColorTextureCache;
import com.oblelix.entity.StructureTraderVariant;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
    @Shadow
    protected EntityModel<?> model;

    @Shadow
    public abstract ResourceLocation getTextureLocation(Entity entity);

    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void oblelix$useCostumePresetColors(LivingEntity entity, boolean body, boolean translucent, boolean outline, CallbackInfoReturnable<RenderType> info) {
        // Non-villagers keep the renderer's own render type; nothing is cancelled.
        if (!(entity instanceof Villager villager)) {
            return;
        }

        ResourceLocation base = getTextureLocation(villager);
        ResourceLocation replacement = VillagerCostumeColorTextureCache.texture(villager, base);
        // When the cache hands back the same location, no replacement exists, so the renderer's
        // own logic runs unchanged.
        if (replacement.equals(base)) {
            return;
        }
        // Translucent takes priority. A visible body uses the model's render type on the recolored
        // texture. Otherwise an outline-only type is used, or null, in which case nothing is
        // drawn.
        if (translucent) {
            info.setReturnValue(RenderType.itemEntityTranslucentCull(replacement));
        } else if (body) {
            info.setReturnValue(this.model.renderType(replacement));
        } else {
            info.setReturnValue(outline ? RenderType.outline(replacement) : null);
        }
    }

    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void oblelix$rotateEnvironmentOceanTrader(LivingEntity entity, PoseStack pose, float bob,
                                                            float bodyRot, float partialTick, float scale,
                                                            CallbackInfo info) {
        // The tilt applies only to entities whose type is exactly the wandering trader, whose
        // variant is the ocean monument and that are in water or a bubble column.
        if (!(entity instanceof WanderingTrader trader)
                || trader.getType() != EntityType.WANDERING_TRADER
                || StructureTraderVariant.fromTrader(trader) != StructureTraderVariant.OCEAN_MONUMENT
                || !trader.isInWaterOrBubble()) {
            return;
        }

        // Moving up 0.9, rotating, then moving back makes the pivot sit 0.9 above the model origin
        // instead of at the feet.
        pose.translate(0.0F, 0.9F, 0.0F);
        pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
        pose.translate(0.0F, -0.9F, 0.0F);
    }
}
