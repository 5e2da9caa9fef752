/*
 * Draws wandering traders with the vanilla model but a single fixed texture from the oblelix
 * namespace, chosen by the name passed in. Subclasses such as the ocean monument trader renderer
 * pick one name each.
 */
package com.oblelix.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WanderingTraderRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.WanderingTrader;

public class StructureTraderRenderer extends WanderingTraderRenderer {
    /**
     * Resolved once in the constructor and returned unchanged for each entity.
     */
    private final ResourceLocation texture;

    /**
     * E.g. "ocean_monument" becomes
     * oblelix:textures/entity/structure_trader/ocean_monument.png. That one texture is
     * returned for every entity this renderer draws.
     */
    public StructureTraderRenderer(EntityRendererProvider.Context ctx, String textureName) {
        super(ctx);
        this.texture = ResourceLocation.fromNamespaceAndPath(
                "oblelix",
                "textures/entity/structure_trader/" + textureName + ".png");
    }

    @Override
    public ResourceLocation getTextureLocation(WanderingTrader entity) {
        return texture;
    }
}
