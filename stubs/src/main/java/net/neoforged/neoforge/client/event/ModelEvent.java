// Stand-in for NeoForge's ModelEvent: mod-bus model registration (extra standalone models, geometry loaders); kept in static tables.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

/**
 * Registrations land in static tables, whereas NeoForge hands each event its own collection;
 * NeoForge's baking events are absent here.
 */
public abstract class ModelEvent extends Event implements IModBusEvent {
    public static final Set<ModelResourceLocation> ADDITIONAL_MODELS = new LinkedHashSet<>();
    public static final Map<ResourceLocation, IGeometryLoader<?>> GEOMETRY_LOADERS = new LinkedHashMap<>();

    public static class RegisterAdditional extends ModelEvent {
        public void register(ModelResourceLocation model) {
            ADDITIONAL_MODELS.add(model);
        }
    }

    public static class RegisterGeometryLoaders extends ModelEvent {
        public void register(ResourceLocation key, IGeometryLoader<?> loader) {
            if (GEOMETRY_LOADERS.putIfAbsent(key, loader) != null) throw new IllegalStateException("Geometry loader already registered: " + key);
        }
    }
}
