/*
 * Loads costume definitions from datapack JSON on each reload and publishes them as one immutable
 * map read through all(). A file that fails to parse is logged and left out without stopping the
 * rest, and a definition that is neither selectable nor fills any slot is dropped. The volatile
 * field is replaced whole, so readers see the old set or the new one.
 */
package com.oblelix.costume.data;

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

public final class ServerCostumeDefinitions extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    public static final ServerCostumeDefinitions INSTANCE = new ServerCostumeDefinitions();
    /**
     * Starts empty, so all() returns an empty map before the first reload.
     */
    private static volatile Map<ResourceLocation, CostumeDefinition> definitions = Map.of();

    private ServerCostumeDefinitions() {
        // Reads the JSON under data/<namespace>/oblelix/costumes/.
        super(GSON, "oblelix/costumes");
    }

    @Override
    protected void apply(
            final Map<ResourceLocation, JsonElement> resources,
            final ResourceManager manager,
            final ProfilerFiller profiler) {
        final LinkedHashMap<ResourceLocation, CostumeDefinition> loaded = new LinkedHashMap<>();
        resources.forEach((id, element) -> {
            try {
                // A file that is not a JSON object throws here and is handled like any other parse
                // error.
                final CostumeDefinition definition = CostumeDefinition.parse(id, element.getAsJsonObject());
                if (definition.selectable() || !definition.slots().isEmpty()) {
                    loaded.put(id, definition);
                }
            } catch (final RuntimeException exception) {
                ObleLixMod.LOGGER.warn("Could not load costume definition {}", id, exception);
            }
        });
        definitions = Map.copyOf(loaded);
        ObleLixMod.LOGGER.info("Loaded {} data-driven costume definitions", loaded.size());
    }

    public static Map<ResourceLocation, CostumeDefinition> all() {
        return definitions;
    }
}
