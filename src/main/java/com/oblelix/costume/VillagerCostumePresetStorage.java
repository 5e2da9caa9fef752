/*
 * Stores villager costume presets as small binary files, one per preset, under
 * oblelix/villager_costumes in the world folder, each named by a 24-character lowercase hex id
 * plus ".vhcp". save assigns a fresh id and writes the version-4 layout, and read accepts versions
 * 1 to 4, filling fields that older layouts lack. list and find both go through read, so a file
 * that fails to parse is logged and skipped rather than thrown. find and delete check an id with
 * validId before joining it into a path.
 */
package com.oblelix.costume;

import com.oblelix.ObleLixMod;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class VillagerCostumePresetStorage {
    /**
     * Cap on the library: save refuses once list returns this many, and list never opens more than
     * this many files.
     */
    public static final int MAX_PRESETS = 256;
    /**
     * Format version written by save; read handles this value and versions 1 to 3.
     */
    private static final int VERSION = 4;
    /**
     * Eyebrow color given to version-1 presets, whose layout has no eyebrow field.
     */
    private static final int DEFAULT_EYEBROW_COLOR = 0x332411;

    private VillagerCostumePresetStorage() {}

    public static VillagerCostumePreset save(
            final MinecraftServer server,
            final VillagerCostumePreset preset) throws IOException {
        // The count comes from list, which drops unreadable files, so broken files on disk do not
        // use up the cap.
        if (list(server).size() >= MAX_PRESETS) {
            throw new IOException("Villager costume library is full");
        }

        final Path directory = directory(server);
        Files.createDirectories(directory);
        // A random UUID gives 32 lowercase hex digits once its dashes are removed; keeping the
        // first 24 makes the id pass validId and the file-name pattern in isPresetFile.
        final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        // The caller's preset id is replaced by the new one; every other field is carried over.
        final VillagerCostumePreset stored = new VillagerCostumePreset(
                id,
                preset.variantId(),
                preset.headSize(),
                preset.bodySize(),
                preset.armSize(),
                preset.legSize(),
                preset.skinColor(),
                preset.noseColor(),
                preset.eyeColor(),
                preset.eyebrowColor(),
                preset.parts(),
                preset.customization());

        // Fields are written in exactly the order the version 3/4 branch of read consumes them, so
        // any change here needs a new VERSION and a matching branch there. writeUTF throws once a
        // string's encoded form exceeds 65535 bytes.
        try (final DataOutputStream output = new DataOutputStream(Files.newOutputStream(
                directory.resolve(id + ".vhcp")))) {
            output.writeInt(VERSION);
            output.writeUTF(stored.variantId());
            output.writeInt(stored.headSize());
            output.writeInt(stored.bodySize());
            output.writeInt(stored.armSize());
            output.writeInt(stored.legSize());
            output.writeInt(stored.skinColor());
            output.writeInt(stored.noseColor());
            output.writeInt(stored.eyeColor());
            output.writeInt(stored.eyebrowColor());
            // The count goes before the part ids so read knows how many strings follow.
            output.writeInt(stored.parts().size());
            for (final String semanticId : stored.parts()) {
                output.writeUTF(semanticId);
            }
            // Customization goes last as one string; version-3 files end before this field.
            output.writeUTF(stored.customization().serialize());
        }
        return stored;
    }

    /**
     * Files are ordered by name, which is the id, so the order is the same on every call but does
     * not follow save order. A missing directory or a listing failure gives an empty list, and
     * files that read returns null for are dropped.
     */
    public static List<VillagerCostumePreset> list(final MinecraftServer server) {
        final Path directory = directory(server);
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(VillagerCostumePresetStorage::isPresetFile)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .limit(MAX_PRESETS)
                    .map(VillagerCostumePresetStorage::read)
                    .filter(Objects::nonNull)
                    .toList();
        } catch (final IOException exception) {
            ObleLixMod.LOGGER.warn("Could not list villager costume presets", exception);
            return List.of();
        }
    }

    /**
     * Returns null for an id that fails validId, for a missing file, and for a file read cannot
     * parse.
     */
    public static VillagerCostumePreset find(final MinecraftServer server, final String id) {
        if (!validId(id)) {
            return null;
        }
        final Path file = directory(server).resolve(id + ".vhcp");
        return Files.isRegularFile(file) ? read(file) : null;
    }

    public static boolean delete(
            final MinecraftServer server,
            final String id) throws IOException {
        // validId runs first and short-circuits, so an id with separators or dots never reaches
        // resolve. Returns false when no file was deleted.
        return validId(id) && Files.deleteIfExists(directory(server).resolve(id + ".vhcp"));
    }

    public static boolean validId(final String id) {
        // Exactly 24 lowercase hex digits, the shape save produces; uppercase is rejected.
        return id != null && id.matches("[0-9a-f]{24}");
    }

    /**
     * The id is cut from the first 24 characters of the file name, so callers must pass a name
     * that already matches the preset pattern. Read failures, including a file that ends early,
     * are logged and give null.
     */
    private static VillagerCostumePreset read(final Path file) {
        final String fileName = file.getFileName().toString();
        final String id = fileName.substring(0, 24);
        try (DataInputStream input = new DataInputStream(Files.newInputStream(file))) {
            final int version = input.readInt();
            final String variantId = input.readUTF();
            final int headSize = input.readInt();
            final int bodySize = input.readInt();
            // Version 1 stored separate right and left arm sizes, which are averaged with integer
            // division, so 6 and 9 give 7. The next four reads, in argument order, are leg size
            // and then skin, nose and eye colors.
            if (version == 1) {
                final int rightArmSize = input.readInt();
                final int leftArmSize = input.readInt();
                return new VillagerCostumePreset(
                        id,
                        variantId,
                        headSize,
                        bodySize,
                        (rightArmSize + leftArmSize) / 2,
                        input.readInt(),
                        input.readInt(),
                        input.readInt(),
                        input.readInt(),
                        DEFAULT_EYEBROW_COLOR);
            }
            // Version 2 has no parts or customization; it reads arm, leg, skin, nose, eye and
            // eyebrow in that order.
            if (version == 2) {
                return new VillagerCostumePreset(
                        id,
                        variantId,
                        headSize,
                        bodySize,
                        input.readInt(),
                        input.readInt(),
                        input.readInt(),
                        input.readInt(),
                        input.readInt(),
                        input.readInt());
            }
            // Any other version, including newer ones, gives null, and list drops it.
            if (version != 3 && version != 4) {
                return null;
            }

            final int armSize = input.readInt();
            final int legSize = input.readInt();
            final int skinColor = input.readInt();
            final int noseColor = input.readInt();
            final int eyeColor = input.readInt();
            final int eyebrowColor = input.readInt();
            // The stored count is capped at the number of CostumePart constants.
            final int partCount = Math.min(input.readInt(), CostumePart.values().length);
            final ArrayList<String> parts = new ArrayList<>(partCount);
            for (int index = 0; index < partCount; index++) {
                parts.add(input.readUTF());
            }
            // Only version 4 stores customization; version 3 presets get the empty one.
            final CostumeCustomization customization = version >= 4
                    ? CostumeCustomization.parse(input.readUTF())
                    : CostumeCustomization.EMPTY;
            return new VillagerCostumePreset(
                    id,
                    variantId,
                    headSize,
                    bodySize,
                    armSize,
                    legSize,
                    skinColor,
                    noseColor,
                    eyeColor,
                    eyebrowColor,
                    parts,
                    customization);
        } catch (final IOException exception) {
            ObleLixMod.LOGGER.warn("Could not read villager costume preset {}", file, exception);
            return null;
        }
    }

    private static boolean isPresetFile(final Path file) {
        // Both a regular file and an exact name match are required, so folders and stray files in
        // the directory are ignored.
        return Files.isRegularFile(file)
                && file.getFileName().toString().matches("[0-9a-f]{24}\\.vhcp");
    }

    private static Path directory(final MinecraftServer server) {
        // Presets live inside the world save, so each world has its own library.
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("oblelix")
                .resolve("villager_costumes");
    }
}
