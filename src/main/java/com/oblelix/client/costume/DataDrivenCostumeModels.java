/*
 * Reloads costume models from every JSON file under oblelix/costume_models. For each file it
 * parses and bakes a model, and it then publishes all of them together as one unmodifiable map in
 * a volatile field that get reads. A file that fails to parse or bake is logged and left out, and
 * the remaining files still load.
 */
package com.oblelix.client.costume;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.oblelix.ObleLixMod;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class DataDrivenCostumeModels extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    public static final DataDrivenCostumeModels INSTANCE = new DataDrivenCostumeModels();
    private static volatile Map<ResourceLocation, DataDrivenCostumeModel> models = Map.of();

    private DataDrivenCostumeModels() {
        // Reads every JSON file under the oblelix/costume_models folder of each namespace.
        // The id is the file path without its extension.
        super(GSON, "oblelix/costume_models");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, DataDrivenCostumeModel> loaded = new LinkedHashMap<>();
        resources.forEach((id, element) -> {
            try {
                // A top-level value that is not an object makes getAsJsonObject throw, and that is
                // handled by the same catch as parse and bake errors.
                loaded.put(id, DataDrivenCostumeModelSpec.parse(element.getAsJsonObject()).bake());
            } catch (RuntimeException exception) {
                ObleLixMod.LOGGER.warn("Could not load costume model {}", id, exception);
            }
        });
        // The map is replaced whole, so a model removed or broken in this reload is gone
        // afterwards. Readers see either the old map or the new one.
        models = Map.copyOf(loaded);
        ObleLixMod.LOGGER.info("Loaded {} data-driven costume models", loaded.size());
    }

    public static DataDrivenCostumeModel get(ResourceLocation id) {
        // Returns null for an unknown id or for a file that failed to load.
        return models.get(id);
    }
}
