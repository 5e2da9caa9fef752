package com.oblelix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.costume.CostumeVariant;
import com.oblelix.costume.CostumeWearer;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.Villager;

/**
 * Draws villagers whose look the mod replaces with a villager-shaped costume: the "classic"
 * costume, data-driven costumes and designed vanilla outfits. The body uses the costume set's own
 * texture (recoloured and composed by VillagerCostumeColorTextureCache through the renderer
 * mixin); on top go the profession badge where the variant shows it, the data-driven part models
 * and the 128×128 overlay passes.
 */
public class ClassicVillagerRenderer extends MobRenderer<Villager, VillagerModel<Villager>> {
    private static final float ADULT_SCALE = 0.9375F;
    private static final float SHADOW_RADIUS = 0.5F;

    public ClassicVillagerRenderer(EntityRendererProvider.Context context) {
        super(context, new VillagerModel<>(context.bakeLayer(ModelLayers.VILLAGER)), SHADOW_RADIUS);
        addLayer(new CostumeProfessionLayer<>(this, new VillagerModel<>(context.bakeLayer(ModelLayers.VILLAGER))));
        addLayer(new DataDrivenCostumeLayer<>(this));
        addLayer(new DataDrivenCostumeOverlayLayer<>(this,
                new DataDrivenCostumeOverlayModel(context.bakeLayer(DataDrivenCostumeOverlayModel.LAYER))));
    }

    /**
     * An original costume (e.g. miner) has its own full texture; every other villager wears the
     * full texture of its villager type's set.
     */
    @Override
    public ResourceLocation getTextureLocation(Villager villager) {
        String costume = ((CostumeWearer) villager).obleLix$getCostume();
        CostumeVariant variant = CostumeVariant.isOriginalCostumeId(costume)
                ? CostumeVariant.byId(costume)
                : CostumeVariant.forVillagerType(villager.getVillagerData().getType());
        if (variant.isOriginalCostume()) {
            return ResourceLocation.fromNamespaceAndPath("oblelix", "textures/entity/costume/" + variant.id() + ".png");
        }
        return ResourceLocation.withDefaultNamespace("textures/entity/villager/type/" + variant.id() + ".png");
    }

    /**
     * Adults are drawn slightly below full size like vanilla villagers, babies at half that.
     */
    @Override
    protected void scale(Villager villager, PoseStack poseStack, float partialTick) {
        float scale = villager.isBaby() ? ADULT_SCALE * 0.5F : ADULT_SCALE;
        poseStack.scale(scale, scale, scale);
    }
}
