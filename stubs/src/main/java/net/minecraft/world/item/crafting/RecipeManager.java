// Stand-in for Minecraft's RecipeManager: recipes read from data/<namespace>/recipe/**.json on the classpath through each serializer's codec.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private final HolderLookup.Provider registries;
    @Nullable private Map<ResourceLocation, RecipeHolder<?>> byName;

    public RecipeManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    private Map<ResourceLocation, RecipeHolder<?>> recipes() {
        // This stub fills itself on first use from recipe JSON found on the classpath, whereas
        // Minecraft's manager holds no recipes until a data pack reload hands them in.
        if (byName == null) byName = loadFromClasspath();
        return byName;
    }

    /** Replaces every recipe with the given ones. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<>();
        recipes.forEach(r -> map.put(r.id(), r));
        this.byName = map;
    }

    public Collection<RecipeHolder<?>> getRecipes() { return recipes().values(); }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(recipes().get(id)); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> h : recipes().values()) if (h.value().getType() == type) out.add((RecipeHolder<T>) h);
        return out;
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        return getAllRecipesFor(type).stream().filter(h -> h.value().matches(input, level)).toList();
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        return getAllRecipesFor(type).stream().filter(h -> h.value().matches(input, level)).findFirst();
    }

    /** Decodes one recipe JSON: its "type" names the serializer whose map codec reads the rest. */
    public Recipe<?> fromJson(ResourceLocation id, JsonObject json) {
        ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
        var serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        if (serializer == null) throw new IllegalArgumentException("Unknown recipe serializer " + type + " in " + id);
        return serializer.codec().codec().parse(RegistryOps.create(JsonOps.INSTANCE, registries), json)
                .getOrThrow(msg -> new IllegalArgumentException("Recipe " + id + ": " + msg));
    }

    private Map<ResourceLocation, RecipeHolder<?>> loadFromClasspath() {
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<>();
        // the vanilla items, recipe types and serializers are registered when their classes load
        List.of(Items.AIR, RecipeType.CRAFTING, RecipeSerializer.SHAPED_RECIPE);
        try {
            Enumeration<URL> roots = RecipeManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                withPath(roots.nextElement().toURI(), dataDir -> {
                    try (Stream<Path> namespaces = Files.list(dataDir)) {
                        for (Path ns : namespaces.toList()) {
                            Path recipeDir = ns.resolve("recipe");
                            if (!Files.isDirectory(recipeDir)) continue;
                            try (Stream<Path> files = Files.walk(recipeDir)) {
                                for (Path file : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                                    String rel = recipeDir.relativize(file).toString().replace('\\', '/');
                                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                                            ns.getFileName().toString().replace("/", ""), rel.substring(0, rel.length() - 5));
                                    load(id, file, map);
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.error("Could not list recipes", e);
        }
        return map;
    }

    private void load(ResourceLocation id, Path file, Map<ResourceLocation, RecipeHolder<?>> map) {
        try (InputStream in = Files.newInputStream(file)) {
            JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            map.putIfAbsent(id, new RecipeHolder<>(id, fromJson(id, json.getAsJsonObject())));
        } catch (Exception e) {
            LOGGER.error("Parsing error loading recipe {}", id, e);
        }
    }

    private interface PathAction {
        void run(Path path) throws IOException;
    }

    private static void withPath(URI uri, PathAction action) throws IOException {
        if (!"jar".equals(uri.getScheme())) {
            action.run(Path.of(uri));
            return;
        }
        FileSystem fs;
        boolean close = false;
        try {
            fs = FileSystems.getFileSystem(uri);
        } catch (FileSystemNotFoundException e) {
            fs = FileSystems.newFileSystem(uri, Map.of());
            close = true;
        }
        try {
            action.run(fs.provider().getPath(uri));
        } finally {
            if (close) fs.close();
        }
    }
}
