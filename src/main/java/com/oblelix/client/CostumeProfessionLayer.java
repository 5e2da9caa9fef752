/*
 * Draws a villager's profession outfit and level badge over a costumed villager, using its own
 * villager model posed from the entity each frame. Nothing is drawn for invisible or baby
 * villagers, villagers without a profession, or costumes whose variant hides the profession layer.
 * The outfit texture path comes from the profession's registry id and keeps its namespace. Nitwits
 * get the outfit but no badge.
 */
package com.oblelix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.costume.CostumeVariant;
import com.oblelix.costume.CostumeWearer;

import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;

public final class CostumeProfessionLayer<P extends EntityModel<Villager>> extends RenderLayer<Villager, P> {
    /**
     * Badge texture names for villager levels 1 to 5; the lookup clamps the level first, so it
     * always finds a key.
     */
    private static final Map<Integer, String> LEVEL_TEXTURES = Map.of(
            1, "stone",
            2, "iron",
            3, "gold",
            4, "emerald",
            5, "diamond"
    );

    /**
     * Posed here from the villager's own animation values, so the outfit follows the entity rather
     * than the parent model's state.
     */
    private final VillagerModel<Villager> professionModel;

    public CostumeProfessionLayer(RenderLayerParent<Villager, P> parent, VillagerModel<Villager> professionModel) {
        super(parent);
        this.professionModel = professionModel;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, Villager villager,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        VillagerProfession profession = villager.getVillagerData().getProfession();
        String costume = ((CostumeWearer) villager).obleLix$getCostume();
        if (villager.isInvisible() || villager.isBaby() || profession == VillagerProfession.NONE
                || !CostumeVariant.byId(costume).showsProfessionLayer()) {
            return;
        }

        VillagerModel<Villager> model = professionModel;
        model.setupAnim(villager, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Hat parts are switched on so headgear painted in the profession texture is drawn.
        model.hatVisible(true);

        ResourceLocation professionId = BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession);
        // Example: minecraft:farmer becomes
        // minecraft:textures/entity/villager/profession/farmer.png; a modded profession keeps its
        // own namespace.
        ResourceLocation professionTexture = professionId.withPath(path ->
                "textures/entity/villager/profession/" + path + ".png");
        // 0xFFFFFFFF draws the texture untinted and fully opaque.
        renderColoredCutoutModel(model, professionTexture, poseStack, buffer, packedLight, villager, 0xFFFFFFFF);

        if (profession != VillagerProfession.NITWIT) {
            // Clamping between the vanilla minimum and maximum level keeps the key in 1..5; a
            // stored level of 7 would show the diamond badge.
            String level = LEVEL_TEXTURES.get(Mth.clamp(villager.getVillagerData().getLevel(), VillagerData.MIN_VILLAGER_LEVEL, VillagerData.MAX_VILLAGER_LEVEL));
            // Badges always come from the minecraft namespace, even for modded professions.
            ResourceLocation levelTexture = ResourceLocation.withDefaultNamespace(
                    "textures/entity/villager/profession_level/" + level + ".png");
            renderColoredCutoutModel(model, levelTexture, poseStack, buffer, packedLight, villager, 0xFFFFFFFF);
        }
    }
}
