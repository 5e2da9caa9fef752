/*
 * Draws data-driven costume pieces on a villager, one per body slot in a fixed order. For each
 * slot it resolves the selected costume id from preview state, falling back to the villager's own
 * costume, then finds that costume's client definition and slot. It picks a pattern by the stored
 * pattern index and poses the pattern's model with any translate adjustments. Each material of the
 * model is drawn with its own texture, tint and render type. An optional emissive texture is then
 * drawn over all materials at full brightness. A missing definition, slot, pattern, model or
 * texture skips only that slot.
 */
package com.oblelix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.oblelix.client.costume.ClientCostumeDefinitions;
import com.oblelix.client.costume.DataDrivenCostumeModel;
import com.oblelix.client.costume.DataDrivenCostumeModels;
import com.oblelix.costume.CostumeCustomization;
import com.oblelix.costume.CostumePart;
import com.oblelix.costume.CostumeVariant;
import com.oblelix.costume.CostumeWearer;
import com.oblelix.costume.data.CostumeDefinition;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.Villager;

public final class DataDrivenCostumeLayer<P extends EntityModel<Villager>> extends RenderLayer<Villager, P> {
    /**
     * This order is the draw order: hat, face, back, clothes, belt, shoes.
     */
    private static final CostumePart[] SEMANTIC_PARTS = {
            CostumePart.HAT, CostumePart.FACE, CostumePart.BACK, CostumePart.CLOTHES, CostumePart.BELT, CostumePart.SHOES
    };

    public DataDrivenCostumeLayer(RenderLayerParent<Villager, P> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poses, MultiBufferSource buffers, int light, Villager villager,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Computed once per render and passed to every slot lookup as the default selection.
        String fallback = fallback(villager);
        CostumeCustomization customization = VillagerCostumePreviewState.customization(villager);

        for (CostumePart part : SEMANTIC_PARTS) {
            String selected = VillagerCostumePreviewState.part(villager, part, fallback);
            // A blank selection leaves this slot empty.
            if (selected.isBlank()) {
                continue;
            }
            ResourceLocation costumeId = costumeId(selected);
            CostumeDefinition definition = ClientCostumeDefinitions.get(costumeId);
            if (definition == null) {
                continue;
            }
            CostumeDefinition.Slot slot = definition.slots().get(part);
            if (slot == null || slot.patterns().isEmpty()) {
                continue;
            }
            // The key uses the costume's path but not its namespace; oblelix:pirate on the hat
            // slot reads "pirate.hat.pattern".
            String patternKey = costumeId.getPath() + "." + part.id() + ".pattern";
            // floorMod wraps any stored index into range: with 3 patterns, 4 picks index 1 and -1
            // picks index 2.
            int patternIndex = Math.floorMod(customization.get(patternKey, 0), slot.patterns().size());
            CostumeDefinition.Pattern pattern = slot.patterns().get(patternIndex);
            if (pattern.model() == null || pattern.texture() == null) {
                continue;
            }
            DataDrivenCostumeModel model = DataDrivenCostumeModels.get(pattern.model());
            if (model == null) {
                continue;
            }
            float offsetX = 0.0F;
            float offsetY = 0.0F;
            float offsetZ = 0.0F;
            // Adjustments on the same axis add up. Each value is clamped to its min and max before
            // scaling, so 12 with max 8 and scale 0.5 gives 4.0. Types other than the three
            // translations are ignored.
            for (CostumeDefinition.Adjustment adjustment : slot.adjustments().values()) {
                int value = Mth.clamp(customization.get(adjustment.optionKey(), adjustment.defaultValue()),
                        adjustment.min(), adjustment.max());
                float amount = value * adjustment.scale();
                switch (adjustment.type()) {
                    case TRANSLATE_X -> offsetX += amount;
                    case TRANSLATE_Y -> offsetY += amount;
                    case TRANSLATE_Z -> offsetZ += amount;
                    default -> {
                    }
                }
            }
            model.setupAnim(villager, limbSwing, limbSwingAmount, netHeadYaw, headPitch,
                    part, offsetX, offsetY, offsetZ);
            // Overlay coordinates follow the villager's hurt state, with no white flash.
            int overlay = LivingEntityRenderer.getOverlayCoords(villager, 0.0F);
            for (String material : model.materials()) {
                // A material without its own texture falls back to the pattern's main texture.
                ResourceLocation materialTexture = pattern.materialTextures().getOrDefault(
                        material, pattern.texture());
                ResourceLocation renderedTexture = texture(materialTexture);
                if (pattern.colorizedMaterials().contains(material)) {
                    // Colorized materials switch to a neutral copy of their texture, so the tint
                    // applied below sets their colour.
                    renderedTexture = DataDrivenCostumeTextureCache.neutral(renderedTexture);
                }
                boolean translucent = pattern.translucent()
                        || pattern.translucentMaterials().contains(material);
                // The translucent type is used when the whole pattern or this material is marked
                // translucent; otherwise the cutout type without face culling is used.
                VertexConsumer consumer = buffers.getBuffer(translucent
                        ? RenderType.entityTranslucent(renderedTexture)
                        : RenderType.entityCutoutNoCull(renderedTexture));
                CostumeDefinition.MaterialChannel channel = slot.materials().get(material);
                // A material without a colour channel draws in untinted white; otherwise the
                // stored colour, or the channel's default, is the RGB tint.
                int rgb = channel == null ? 0xFFFFFF
                        : customization.get(channel.optionKey(), channel.defaultColor());
                // OR-ing in 0xFF000000 forces full alpha whatever the stored colour holds.
                model.renderMaterial(material, poses, consumer, light, overlay, 0xFF000000 | rgb);
            }
            if (pattern.emissive() != null) {
                // The eyes render type draws unlit, so the emissive texture glows; it reuses the
                // already-posed model for all materials.
                VertexConsumer glow = buffers.getBuffer(RenderType.eyes(texture(pattern.emissive())));
                for (String material : model.materials()) {
                    model.renderMaterial(material, poses, glow, LightTexture.FULL_BRIGHT, overlay, 0xFFFFFFFF);
                }
            }
        }
    }

    private static ResourceLocation costumeId(String value) {
        ResourceLocation parsed = ResourceLocation.tryParse(value);
        // tryParse also accepts bare ids as minecraft:id, so only values with ':' keep a parsed
        // namespace; "pirate" becomes oblelix:pirate.
        return parsed != null && value.indexOf(':') >= 0
                ? parsed : ResourceLocation.fromNamespaceAndPath("oblelix", value);
    }

    /**
     * Expands a short texture reference to a full path: "oblelix:costume/hat" becomes
     * "oblelix:textures/costume/hat.png", and a path that already has the prefix and suffix is
     * kept as it is.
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
     * An original costume id stored on the villager is used directly; any other stored value falls
     * back to the default variant for the villager's type.
     */
    private static String fallback(Villager villager) {
        String costume = ((CostumeWearer) villager).obleLix$getCostume();
        return CostumeVariant.isOriginalCostumeId(costume)
                ? costume
                : CostumeVariant.forVillagerType(villager.getVillagerData().getType()).id();
    }
}
