/*
 * Draws costume overlays on villagers from data definitions, one slot at a time. For each slot it
 * gets a costume id from VillagerCostumePreviewState and looks up that id's client definition. It
 * then picks a pattern by the stored customization index and renders the shared overlay model with
 * that pattern's texture. Before each draw the one model instance is narrowed to the slot's parts,
 * posed, and then adjusted by the preview state, so it is reconfigured for every slot.
 */
package com.oblelix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.client.costume.ClientCostumeDefinitions;
import com.oblelix.costume.CostumeIds;
import com.oblelix.costume.CostumePart;
import com.oblelix.costume.CostumeVariant;
import com.oblelix.costume.CostumeWearer;
import com.oblelix.costume.data.CostumeDefinition;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.Villager;

public final class DataDrivenCostumeOverlayLayer<P extends EntityModel<Villager>> extends RenderLayer<Villager, P> {
    /**
     * Slots are handled in this order, each as a separate render pass of the same model.
     */
    private static final CostumePart[] SLOTS = {
            CostumePart.HAT, CostumePart.FACE, CostumePart.CLOTHES, CostumePart.BELT, CostumePart.SHOES
    };

    /**
     * Shared by every slot; visibility and pose are rewritten before each draw, so render must set
     * both before drawing.
     */
    private final DataDrivenCostumeOverlayModel model;

    public DataDrivenCostumeOverlayLayer(RenderLayerParent<Villager, P> renderer, DataDrivenCostumeOverlayModel model) {
        super(renderer);
        this.model = model;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, Villager entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Computed once per frame and handed to each slot lookup as the fallback costume id.
        String fallback = fallback(entity);
        for (CostumePart slot : SLOTS) {
            String costumeId = VillagerCostumePreviewState.part(entity, slot, fallback);
            // A blank id means this slot has nothing to draw.
            if (costumeId.isBlank()) {
                continue;
            }
            CostumeDefinition definition = ClientCostumeDefinitions.get(CostumeIds.location(costumeId));
            // A costume with no client-side definition is skipped, not treated as an error.
            if (definition == null) {
                continue;
            }
            CostumeDefinition.Slot slotDefinition = definition.slots().get(slot);
            if (slotDefinition == null || slotDefinition.patterns().isEmpty()) {
                continue;
            }
            // floorMod wraps the stored index into range, so with 3 patterns a stored 4 picks
            // index 1 and -1 picks index 2. The key is the id's path, the slot id and ".pattern":
            // a path of chef and a slot id of hat give chef.hat.pattern. A missing key reads as 0.
            int patternIndex = Math.floorMod(VillagerCostumePreviewState.customization(entity)
                    .get(CostumeIds.location(costumeId).getPath() + "." + slot.id() + ".pattern", 0),
                    slotDefinition.patterns().size());
            ResourceLocation overlay = slotDefinition.patterns().get(patternIndex).overlay();
            if (overlay == null) {
                continue;
            }
            // showSlot resets visibility for this slot, setupAnim then poses the model for this
            // entity and frame, and the preview state is applied last so it acts on the posed
            // model.
            model.showSlot(slot);
            model.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            VillagerCostumePreviewState.apply(entity, model);
            // -1 is all colour channels at full, so the texture is drawn untinted.
            renderColoredCutoutModel(model, texture(overlay), pose, buffers, light, entity, -1);
        }
    }

    /**
     * Turns a short overlay id into a full texture path. For example, oblelix:costume/hat
     * becomes oblelix:textures/costume/hat.png; ids that already have the prefix or suffix
     * keep it.
     */
    private static ResourceLocation texture(ResourceLocation value) {
        String path = value.getPath();
        if (!path.startsWith("textures/")) {
            path = "textures/" + path;
        }
        if (!path.endsWith(".png")) {
            path = path + ".png";
        }
        return ResourceLocation.fromNamespaceAndPath(value.getNamespace(), path);
    }

    /**
     * The wearer's own costume is used when it is an original costume id; otherwise the variant
     * for the villager's type supplies the id. The cast requires the Villager to implement
     * CostumeWearer.
     */
    private static String fallback(Villager entity) {
        String costume = ((CostumeWearer) entity).obleLix$getCostume();
        return CostumeVariant.isOriginalCostumeId(costume)
                ? costume
                : CostumeVariant.forVillagerType(entity.getVillagerData().getType()).id();
    }
}
