// Stand-in for Minecraft's EntityModelSet: only the members the mod calls, written from its callers. Holds layer definitions and bakes them on request.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /**
     * Only two layers are built in; the game's set holds every vanilla layer, filled on resource
     * reload.
     */
    public EntityModelSet() {
        register(ModelLayers.VILLAGER, LayerDefinition.create(VillagerModel.createBodyModel(), 64, 64));
        register(ModelLayers.WANDERING_TRADER, LayerDefinition.create(VillagerModel.createBodyModel(), 64, 64));
    }

    public void register(ModelLayerLocation location, LayerDefinition definition) {
        roots.put(location, definition);
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null && EntityRenderersEvent.LAYER_DEFINITIONS.containsKey(location)) {
            definition = EntityRenderersEvent.LAYER_DEFINITIONS.get(location).get();
            roots.put(location, definition);
        }
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.bakeRoot();
    }
}
