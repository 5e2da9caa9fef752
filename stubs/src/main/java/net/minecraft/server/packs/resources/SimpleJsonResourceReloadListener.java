// Stand-in for Minecraft's SimpleJsonResourceReloadListener: only the members the mod calls, written from its callers.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

/** Reads every .json under the directory of each namespace; the id is the path inside it without ".json". */
public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) {
        Map<ResourceLocation, JsonElement> loaded = new LinkedHashMap<>();
        String prefix = directory + "/";
        manager.listResources(directory, location -> location.getPath().endsWith(".json")).forEach((location, resource) -> {
            String path = location.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                    path.substring(prefix.length(), path.length() - ".json".length()));
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonElement element = gson.fromJson(reader, JsonElement.class);
                if (element != null) {
                    loaded.put(id, element);
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable file is skipped; the others still load.
            }
        });
        apply(loaded, manager, new ProfilerFiller() {
        });
    }
}
