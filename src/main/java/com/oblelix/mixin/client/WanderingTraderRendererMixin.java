/*
 * Picks a structure-specific wandering trader texture under the oblelix namespace when the trader
 * carries a structure variant. The hook is injected at the head and cancels by setting a return
 * value, so the renderer's own texture lookup is skipped whenever a path is chosen.
 */
package com.oblelix.mixin.client;

import com.oblelix.entity.StructureTraderVariant;

import net.minecraft.client.renderer.entity.WanderingTraderRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.WanderingTrader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WanderingTraderRenderer.class)
public abstract class WanderingTraderRendererMixin {
    @Inject(
            method = "getTextureLocation(Lnet/minecraft/world/entity/npc/WanderingTrader;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void oblelix$useEnvironmentTraderTexture(WanderingTrader trader, CallbackInfoReturnable<ResourceLocation> info) {
        // Entities whose type is not exactly the wandering trader keep their normal texture.
        if (trader.getType() != EntityType.WANDERING_TRADER) {
            return;
        }
        StructureTraderVariant variant = StructureTraderVariant.fromTrader(trader);
        // Traders with no variant, and contraption traders, fall through to the default texture.
        if (variant == null || variant == StructureTraderVariant.CONTRAPTION) {
            return;
        }
        // Two variants map to shorter file names and the rest use their id; for example END_CITY
        // becomes textures/entity/structure_trader/end.png.
        String textureName = switch (variant) {
            case NETHER -> "nether";
            case END_CITY -> "end";
            default -> variant.id();
        };
        info.setReturnValue(ResourceLocation.fromNamespaceAndPath(
                "oblelix",
                "textures/entity/structure_trader/" + textureName + ".png"
        ));
    }
}
