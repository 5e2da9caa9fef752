// Stand-in for Minecraft's ReloadableServerRegistries: loot tables read from data/<ns>/loot_table/<path>.json, else empty.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        private final ResourceManager resources;
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        public Holder(ResourceManager resources) { this.resources = resources; }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            // Tables are read lazily on first request and cached here, whereas Minecraft loads
            // every loot table when data is reloaded.
            return lootTables.computeIfAbsent(key, this::load);
        }

        /** Adds a table as if read from data/<ns>/loot_table/<path>.json, for a run that supplies data nothing here ships. */
        public void addLootTable(ResourceKey<LootTable> key, JsonObject json) {
            lootTables.put(key, LootTable.fromJson(json));
        }

        private LootTable load(ResourceKey<LootTable> key) {
            ResourceLocation id = key.location();
            Optional<Resource> resource = resources.getResource(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "loot_table/" + id.getPath() + ".json"));
            if (resource.isEmpty()) return LootTable.EMPTY;
            try (Reader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
                return LootTable.fromJson(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
