// Stand-in helper (the host's resource packs): a ResourceManager over "<root>/<namespace>/<path>" entries on the classpath (root "data" or "assets").
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.LinkedHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final String packId;
    private final ClassLoader loader;

    public ClasspathResourceManager(String root, String packId, ClassLoader loader) {
        this.root = root;
        this.packId = packId;
        this.loader = loader;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = loader.getResource(root + "/" + location.getNamespace() + "/" + location.getPath());
        // The class loader returns the first classpath entry holding the path, whereas Minecraft
        // returns the copy from the highest pack.
        return url == null ? Optional.empty() : Optional.of(new Resource(packId, url::openStream));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(loader.getResources(root))) {
                Path rootPath = toPath(url.toURI());
                if (rootPath == null || !Files.isDirectory(rootPath)) {
                    continue;
                }
                try (Stream<Path> namespaces = Files.list(rootPath)) {
                    for (Path namespaceDir : namespaces.filter(Files::isDirectory).toList()) {
                        String namespace = namespaceDir.getFileName().toString().replace("/", "");
                        Path dir = namespaceDir.resolve(directory);
                        if (!Files.isDirectory(dir)) {
                            continue;
                        }
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                String path = namespaceDir.relativize(file).toString().replace('\\', '/');
                                ResourceLocation location = location(namespace, path);
                                if (location != null && filter.test(location)) {
                                    // putIfAbsent keeps the first root found for a location,
                                    // whereas Minecraft lets a higher pack override lower ones.
                                    found.putIfAbsent(location, new Resource(packId, () -> Files.newInputStream(file)));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static ResourceLocation location(String namespace, String path) {
        try {
            return ResourceLocation.fromNamespaceAndPath(namespace, path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Path toPath(URI uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return Path.of(uri);
        }
        if ("jar".equals(uri.getScheme())) {
            FileSystem fileSystem;
            try {
                fileSystem = FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fileSystem = FileSystems.getFileSystem(uri);
            }
            return fileSystem.provider().getPath(uri);
        }
        return null;
    }
}
