// Stand-in for Minecraft's ModelLayers: only the members the mod calls, written from its callers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation VILLAGER = main("villager");
    public static final ModelLayerLocation WANDERING_TRADER = main("wandering_trader");

    private ModelLayers() {
    }

    private static ModelLayerLocation main(String name) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(name), "main");
    }
}
