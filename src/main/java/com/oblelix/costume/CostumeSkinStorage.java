/*
 * Keeps a per-world library of 64x64 PNG player skins on disk. A skin's id is the first 24 hex
 * digits of the SHA-256 of its bytes, so uploading identical images resolves to one file.
 * Proportions for a skin sit in a separate properties file named after the id. Every operation
 * lists or reads the directory directly, without caching.
 */
package com.oblelix.costume;

import com.oblelix.ObleLixMod;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Skins live under the world folder in oblelix/costume_skins as "<24 hex id>__<name>.png",
 * with proportions in "<id>.properties".
 */
public final class CostumeSkinStorage {
    /**
     * Limits both how many skins `save` accepts and how many `list` returns.
     */
    public static final int MAX_SKINS = 256;
    /**
     * Upper bound on accepted PNG data, 65536 bytes.
     */
    public static final int MAX_PNG_BYTES = 64 * 1024;

    private CostumeSkinStorage() {}

    /**
     * The PNG is validated before anything touches disk. If the same image is already stored, its
     * existing name and settings are returned and the new file name is ignored. The size limit
     * only applies to new skins.
     */
    public static Entry save(MinecraftServer server, String fileName, byte[] png) throws IOException {
        validatePng(png);
        Path dir = directory(server);
        Files.createDirectories(dir);
        String id = hash(png).substring(0, 24);
        String safeName = sanitizeName(fileName);
        Path existing = find(server, id);
        if (existing != null) return new Entry(id, displayName(existing), Files.readAllBytes(existing),
                settings(server, id));
        if (list(server).size() >= MAX_SKINS)           throw new IOException("Costume skin library is full");
        Path target = dir.resolve(id + "__" + safeName + ".png");
        Files.write(target, png);
        // The stored bytes are cloned so the returned entry does not share the caller's array.
        return new Entry(id, safeName, png.clone(), PlayerSkinSettings.DEFAULT);
    }

    /**
     * File names begin with the id, so sorting by name orders entries by id. A missing directory
     * gives an empty list, and files that cannot be read are logged and left out.
     */
    public static List<Entry> list(MinecraftServer server) {
        Path dir = directory(server);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.filter(CostumeSkinStorage::isSkinFile)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .limit(MAX_SKINS)
					.map(path -> {
						try {
							String file = path.getFileName().toString();
							String id = file.substring(0, 24);
							return new Entry(id, displayName(path),
									Files.readAllBytes(path), settings(server, id));
						} catch (IOException error) {
							ObleLixMod.LOGGER.warn("Could not read costume skin {}", path, error);
							return null;
						}
					}).filter(Objects::nonNull).toList();
        } catch (IOException error) {
            ObleLixMod.LOGGER.warn("Could not list costume skins", error);
            return List.of();
        }
    }

	public static boolean contains(MinecraftServer server, String id) {
		return validId(id) && find(server, id) != null;
	}

	/**
	 * The settings file is removed only when the PNG itself was deleted.
	 */
	public static boolean delete(MinecraftServer server, String id) throws IOException {
		Path file = find(server, id);
		boolean deleted = file != null && Files.deleteIfExists(file);
		if (deleted) Files.deleteIfExists(settingsPath(server, id));
		return deleted;
	}

	/**
	 * An invalid id, a missing file or a non-numeric value gives DEFAULT. A missing key falls back
	 * to that key's default, and the record constructor clamps all three values.
	 */
	public static PlayerSkinSettings settings(MinecraftServer server, String id) {
		if (!validId(id)) return PlayerSkinSettings.DEFAULT;
		Properties values = new Properties();
		try (InputStream input = Files.newInputStream(settingsPath(server, id))) {
			values.load(input);
			return new PlayerSkinSettings(
					integer(values, "head", PlayerSkinSettings.DEFAULT.headSize()),
					integer(values, "body", PlayerSkinSettings.DEFAULT.bodySize()),
					integer(values, "legs", PlayerSkinSettings.DEFAULT.legSize()));
		} catch (IOException | NumberFormatException ignored) {
			return PlayerSkinSettings.DEFAULT;
		}
	}

	public static boolean updateSettings(MinecraftServer server, String id,
			PlayerSkinSettings settings) throws IOException {
		// Settings are only written for skins that exist.
		if (find(server, id) == null) return false;
		// A null argument writes the default proportions.
		PlayerSkinSettings safe = settings == null
				? PlayerSkinSettings.DEFAULT : settings;
		Properties values = new Properties();
		values.setProperty("head", Integer.toString(safe.headSize()));
		values.setProperty("body", Integer.toString(safe.bodySize()));
		values.setProperty("legs", Integer.toString(safe.legSize()));
		Files.createDirectories(directory(server));
		try (OutputStream output = Files.newOutputStream(settingsPath(server, id))) {
			values.store(output, "Villager House player skin proportions");
		}
		return true;
	}

	private static int integer(Properties values, String key, int fallback) {
		String value = values.getProperty(key);
		return value == null ? fallback : Integer.parseInt(value);
	}

	private static Path settingsPath(MinecraftServer server, String id) {
		return directory(server).resolve(id + ".properties");
	}

    /**
     * Returns the first skin file with the id prefix. An invalid id, a missing directory or a
     * listing error yields null.
     */
    private static Path find(MinecraftServer server, String id) {
        if (!validId(id)) return null;
        try (Stream<Path> stream = Files.list(directory(server))) {
            return stream.filter(CostumeSkinStorage::isSkinFile)
                    .filter(path -> path.getFileName().toString().startsWith(id + "__"))
                    .findFirst().orElse(null);
        } catch (IOException error) {
            return null;
        }
    }

    private static Path directory(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("oblelix").resolve("costume_skins");
    }

    private static boolean isSkinFile(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return Files.isRegularFile(path) && name.matches("[0-9a-f]{24}__.+\\.png");
    }

    /**
     * Removes the id prefix and the four-character extension, so "<id>__My Skin.png" gives "My
     * Skin".
     */
    private static String displayName(Path path) {
        String name = path.getFileName().toString();
        int separator = name.indexOf("__");
        return name.substring(separator + 2, name.length() - 4);
    }

    /**
     * Strips any path and one ".png" suffix, then replaces disallowed characters and cuts the
     * result to 48 characters. For example, "C:\\skins\\Cool Skin!.PNG" becomes "Cool Skin_", and
     * a null or empty result becomes "skin".
     */
    private static String sanitizeName(String input) {
        String value = input == null ? "skin" : input.replace('\\', '/');
        value = value.substring(value.lastIndexOf('/') + 1);
        if (value.toLowerCase(Locale.ROOT).endsWith(".png")) value = value.substring(0, value.length() - 4);
        value = value.replaceAll("[^a-zA-Z0-9._ -]", "_").trim();
        if (value.isEmpty()) value = "skin";
        return value.substring(0, Math.min(48, value.length()));
    }

    /**
     * Accepts 1 to 65536 bytes that `ImageIO` decodes to exactly 64x64 pixels.
     */
    private static void validatePng(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_PNG_BYTES) {
            throw new IOException("Invalid PNG size");
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null || image.getWidth() != 64 || image.getHeight() != 64) {
            throw new IOException("Player skin must be exactly 64x64 pixels");
        }
    }

    private static String hash(byte[] bytes) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    /**
     * Only 24 lowercase hex digits are accepted.
     */
    public static boolean validId(String id) {
        return id != null && id.matches("[0-9a-f]{24}");
    }

    public record Entry(String id, String name, byte[] png, PlayerSkinSettings settings) {}
}
