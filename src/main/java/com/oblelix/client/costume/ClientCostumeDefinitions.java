/*
 * Keeps the costume definitions as one unmodifiable map in a volatile static field; set replaces
 * the whole map at once, so readers of get and all see either the old map or the new one.
 */
package com.oblelix.client.costume;

import com.oblelix.costume.data.CostumeDefinition;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ClientCostumeDefinitions {
    private static volatile Map<ResourceLocation, CostumeDefinition> definitions = Map.of();

    private ClientCostumeDefinitions() {
    }

    public static void set(Map<ResourceLocation, CostumeDefinition> values) {
        // A null argument clears the definitions, and Map.copyOf throws on null keys or values.
        definitions = values == null ? Map.of() : Map.copyOf(values);
    }

    public static CostumeDefinition get(ResourceLocation id) {
        // Returns null for an id that is not in the current map.
        return definitions.get(id);
    }

    public static Map<ResourceLocation, CostumeDefinition> all() {
        return definitions;
    }
}
