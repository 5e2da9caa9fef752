/*
 * Finds building packs declared as JSON manifests under oblelix/building_packs in the loaded
 * resources and loads their buildings from .vhouse files under oblelix/buildings. list reads up to
 * 256 manifests, keeps each building whose id parses, is new in its manifest and has an existing
 * .vhouse file, and returns the non-empty packs sorted by name. contains and load call list again
 * on every use, so a building loads only if some current manifest names it. Bad manifests and
 * unreadable buildings are logged and yield null.
 */
package com.oblelix.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.oblelix.ObleLixMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

/** Discovers optional data-driven Minecraft-village Moving House presets. */
public final class VanillaVillageHouseData {
    public static final String MANIFEST_DIRECTORY = "oblelix/building_packs";
    public static final String BUILDING_DIRECTORY = "oblelix/buildings";

    /**
     * Caps on manifests read, buildings kept per manifest and characters kept in a name or title.
     */
    private static final int MAX_PACKS = 256;
    private static final int MAX_BUILDINGS_PER_PACK = 4096;
    private static final int MAX_TEXT_LENGTH = 256;

    private VanillaVillageHouseData() {}

    public record Building(ResourceLocation id, String title) {}
    public record BuildingPack(ResourceLocation id, String name, List<Building> buildings) {}

    /**
     * Manifests are ordered by resource location before the 256 cap, so the same ones are dropped
     * each time; the result is re-sorted by name, then id, and cannot be modified.
     */
    public static List<BuildingPack> list(ResourceManager resources) {
        List<BuildingPack> result = new ArrayList<>();
        resources.listResources(MANIFEST_DIRECTORY, location -> location.getPath().endsWith(".json"))
                .entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .limit(MAX_PACKS)
                .forEach(entry -> {
                    BuildingPack pack = readManifest(entry.getKey(), entry.getValue(), resources);
                    // Manifests that fail to parse or have no usable building are left out.
                    if (pack != null && !pack.buildings().isEmpty()) result.add(pack);
                });
        result.sort(Comparator.comparing(BuildingPack::name).thenComparing(pack -> pack.id().toString()));
        return List.copyOf(result);
    }

    /**
     * A missing or non-array buildings field, bad JSON or a read error discards the whole
     * manifest.
     */
    @Nullable
    private static BuildingPack readManifest(ResourceLocation resourceId, Resource resource, ResourceManager resources) {
        try (InputStreamReader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            JsonObject root = GsonHelper.parse(reader);
            // The pack name falls back to the id of the resource pack that supplied the file.
            String fallbackName = resource.sourcePackId();
            String name = cleanText(GsonHelper.getAsString(root, "name", fallbackName), fallbackName);
            JsonArray array = GsonHelper.getAsJsonArray(root, "buildings");
            List<Building> buildings = new ArrayList<>();
            Set<ResourceLocation> seen = new HashSet<>();
            for (JsonElement element : array) {
                // The first non-object element stops reading the rest of the array, whereas a bad
                // id only skips its own entry.
                if (buildings.size() >= MAX_BUILDINGS_PER_PACK || !element.isJsonObject()) break;
                JsonObject object = element.getAsJsonObject();
                ResourceLocation id = ResourceLocation.tryParse(GsonHelper.getAsString(object, "id", ""));
                // seen.add returns false on a repeated id, so only its first occurrence is kept;
                // ids with no matching .vhouse resource are skipped.
                if (id == null || !seen.add(id) || resources.getResource(toResourceId(id)).isEmpty()) continue;
                // The title defaults to the id's path, such as plains/house.
                String title = cleanText(GsonHelper.getAsString(object, "title", id.getPath()), id.getPath());
                buildings.add(new Building(id, title));
            }
            return new BuildingPack(manifestId(resourceId), name, List.copyOf(buildings));
        } catch (IOException | JsonParseException | IllegalArgumentException exception) {
            ObleLixMod.LOGGER.warn("Ignoring invalid Moving House data-pack manifest {}", resourceId, exception);
            return null;
        }
    }

    /**
     * Strips whitespace, uses the fallback when nothing remains, and cuts to 256 characters, so a
     * 300-character name keeps its first 256.
     */
    private static String cleanText(String value, String fallback) {
        String clean = value == null ? "" : value.strip();
        if (clean.isEmpty()) clean = fallback;
        return clean.length() <= MAX_TEXT_LENGTH ? clean : clean.substring(0, MAX_TEXT_LENGTH);
    }

    private static ResourceLocation manifestId(ResourceLocation resource) {
        String path = resource.getPath();
        // Removes the directory, its slash and ".json", so
        // "oblelix/building_packs/ruins/desert.json" becomes "ruins/desert".
        path = path.substring(MANIFEST_DIRECTORY.length() + 1, path.length() - ".json".length());
        return ResourceLocation.fromNamespaceAndPath(resource.getNamespace(), path);
    }

    private static ResourceLocation toResourceId(ResourceLocation buildingId) {
        // For example "ns:plains/house" maps to "ns:oblelix/buildings/plains/house.vhouse".
        return ResourceLocation.fromNamespaceAndPath(buildingId.getNamespace(), BUILDING_DIRECTORY + "/" + buildingId.getPath() + ".vhouse");
    }

    /**
     * Rebuilds the full list, rereading every manifest, on each call.
     */
    public static boolean contains(ResourceManager resources, ResourceLocation buildingId) {
        return list(resources).stream()
                .flatMap(pack -> pack.buildings().stream())
                .anyMatch(building -> building.id().equals(buildingId));
    }

    @Nullable
    public static MovingStructureData load(MinecraftServer server, ResourceLocation buildingId) {
        ResourceManager resources = server.getResourceManager();
        // Refuses ids that no current pack lists, even if the .vhouse file exists.
        if (!contains(resources, buildingId)) return null;
        Optional<Resource> resource = resources.getResource(toResourceId(buildingId));
        if (resource.isEmpty()) return null;
        try (InputStream input = resource.get().open()) {
            // Reads one byte past the 4 MiB limit so oversized files can be rejected.
            byte[] bytes = input.readNBytes(4194305);
            // An empty file or one longer than 4194304 bytes gives null without being parsed.
            if (bytes.length == 0 || bytes.length > 4194304) return null;
            return MovingStructureData.fromCompressedBytes(bytes, server.registryAccess(), false);
        } catch (IOException | RuntimeException exception) {
            ObleLixMod.LOGGER.warn("Failed to load Moving House data-pack building {}", buildingId, exception);
            return null;
        }
    }
}
