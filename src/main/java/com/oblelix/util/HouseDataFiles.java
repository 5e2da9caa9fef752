package com.oblelix.util;

import com.oblelix.ObleLixMod;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.UUID;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Files of the DJ music store under the world folder. Stored music is referenced from music
 * memories as "dj:<file name>"; the file lives in <world>/oblelix/houses/dj/ on the server and in
 * the same relative folder under the game directory on the client. Uploads are written as part
 * files in <world>/oblelix/houses/dj_uploads/ until they are complete.
 */
public final class HouseDataFiles {
    public static final String DJ_REFERENCE_PREFIX = "dj:";
    private static final int MAX_FILE_NAME_LENGTH = 96;
    private static final String PART_SUFFIX = ".part";

    private HouseDataFiles() {
    }

    public static boolean isDjMusicReference(String filePath) {
        return filePath != null && filePath.startsWith(DJ_REFERENCE_PREFIX) && !djFileName(filePath).isBlank();
    }

    /**
     * The stored file name of a reference, or "" when it is not a usable reference.
     */
    public static String djFileName(String filePath) {
        if (filePath == null || !filePath.startsWith(DJ_REFERENCE_PREFIX)) {
            return "";
        }
        return safeDjRelativePath(filePath.substring(DJ_REFERENCE_PREFIX.length()));
    }

    /**
     * Keeps a name only when it is one plain file name: letters, digits, '.', '_' and '-', not
     * starting with a dot and at most 96 characters. Anything else gives "", so a name sent over
     * the network can never leave the music folder.
     */
    public static String safeDjRelativePath(String fileName) {
        if (fileName == null || fileName.isEmpty() || fileName.length() > MAX_FILE_NAME_LENGTH || fileName.startsWith(".")) {
            return "";
        }
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            boolean allowed = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '-';
            if (!allowed) {
                return "";
            }
        }
        return fileName;
    }

    public static Path resolveServerDjMusic(ServerLevel level, String filePath) {
        String fileName = djFileName(filePath);
        if (fileName.isBlank()) {
            throw new InvalidPathException(String.valueOf(filePath), "not a DJ music reference");
        }
        return djRoot(level).resolve(fileName);
    }

    /**
     * Chunk 0 starts the part file afresh; later chunks are appended in the order they come.
     */
    public static void writeUploadChunk(ServerLevel level, ServerPlayer player, UUID uploadId, String fileName, int chunkIndex, byte[] data) throws IOException {
        Path part = uploadPart(level, player, uploadId, fileName);
        Files.createDirectories(part.getParent());
        if (chunkIndex == 0) {
            Files.write(part, data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } else {
            Files.write(part, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        }
    }

    /**
     * Moves the finished part file into the music store and returns its reference. The stored name
     * starts with the upload id, so two uploads of the same file never collide.
     */
    public static String finishUploadedDjMusic(ServerLevel level, ServerPlayer player, UUID uploadId, String fileName) throws IOException {
        Path part = uploadPart(level, player, uploadId, fileName);
        if (!Files.isRegularFile(part)) {
            throw new IOException("Upload part is missing: " + part.getFileName());
        }
        // 36 + 1 + at most 48 characters, well inside safeDjRelativePath's limit.
        String storedName = uploadId + "_" + plainName(fileName);
        Path root = djRoot(level);
        Files.createDirectories(root);
        Files.move(part, root.resolve(storedName), StandardCopyOption.REPLACE_EXISTING);
        return DJ_REFERENCE_PREFIX + storedName;
    }

    public static void deleteUpload(ServerLevel level, ServerPlayer player, UUID uploadId, String fileName) {
        deleteQuietly(uploadPart(level, player, uploadId, fileName));
    }

    public static void deleteDjMusic(ServerLevel level, String filePath) {
        if (isDjMusicReference(filePath)) {
            deleteQuietly(resolveServerDjMusic(level, filePath));
        }
    }

    /**
     * Deletes part files not written to for maxAgeMillis, e.g. left behind by a crash.
     */
    public static void cleanupStaleUploads(ServerLevel level, long maxAgeMillis) {
        Path root = uploadRoot(level);
        if (!Files.isDirectory(root)) {
            return;
        }
        long cutoff = System.currentTimeMillis() - maxAgeMillis;
        try (DirectoryStream<Path> parts = Files.newDirectoryStream(root, "*" + PART_SUFFIX)) {
            for (Path part : parts) {
                if (Files.getLastModifiedTime(part).toMillis() < cutoff) {
                    deleteQuietly(part);
                }
            }
        } catch (IOException exception) {
            ObleLixMod.LOGGER.warn("Could not sweep stale music uploads in {}", root, exception);
        }
    }

    /**
     * True when the file starts with an MP3 frame that decodes.
     */
    public static boolean isDecodableMp3(Path path) throws IOException {
        try (InputStream input = new BufferedInputStream(Files.newInputStream(path))) {
            Bitstream bitstream = new Bitstream(input);
            try {
                Header header = bitstream.readFrame();
                if (header == null) {
                    return false;
                }
                new Decoder().decodeFrame(header, bitstream);
                bitstream.closeFrame();
                return true;
            } catch (BitstreamException | DecoderException | RuntimeException exception) {
                return false;
            } finally {
                closeQuietly(bitstream);
            }
        }
    }

    /**
     * Sums the length of every frame, in whole seconds (rounded down). -1 when no frame is found or
     * the stream breaks off unreadably before the first frame.
     */
    public static long readMp3DurationSeconds(Path path) throws IOException {
        try (InputStream input = new BufferedInputStream(Files.newInputStream(path))) {
            Bitstream bitstream = new Bitstream(input);
            double millis = 0.0;
            int frames = 0;
            try {
                Header header;
                while ((header = bitstream.readFrame()) != null) {
                    millis += header.ms_per_frame();
                    frames++;
                    bitstream.closeFrame();
                }
            } catch (BitstreamException exception) {
                // A broken tail ends the count; the frames read so far still give a duration.
                if (frames == 0) {
                    return -1L;
                }
            } finally {
                closeQuietly(bitstream);
            }
            return frames == 0 ? -1L : (long) Math.floor(millis / 1000.0);
        }
    }

    private static Path djRoot(ServerLevel level) {
        return level.getServer().getWorldPath(LevelResource.ROOT).resolve("oblelix").resolve("houses").resolve("dj").toAbsolutePath().normalize();
    }

    private static Path uploadRoot(ServerLevel level) {
        return level.getServer().getWorldPath(LevelResource.ROOT).resolve("oblelix").resolve("houses").resolve("dj_uploads").toAbsolutePath().normalize();
    }

    private static Path uploadPart(ServerLevel level, ServerPlayer player, UUID uploadId, String fileName) {
        return uploadRoot(level).resolve(player.getUUID() + "_" + uploadId + "_" + plainName(fileName) + PART_SUFFIX);
    }

    /**
     * The last segment of a client file name with every unsafe character replaced by '_', so it
     * always passes safeDjRelativePath. Example: "My Song (live).MP3" gives "My_Song__live_.mp3".
     */
    private static String plainName(String fileName) {
        String name = fileName == null ? "" : fileName.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < name.length() && builder.length() < 48; i++) {
            char c = name.charAt(i);
            builder.append(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '.' || c == '-' ? c : '_');
        }
        String plain = builder.toString();
        if (plain.toLowerCase(Locale.ROOT).endsWith(".mp3")) {
            plain = plain.substring(0, plain.length() - 4) + ".mp3";
        }
        return plain.isEmpty() ? "music.mp3" : plain;
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException exception) {
            ObleLixMod.LOGGER.warn("Could not delete {}", path, exception);
        }
    }

    private static void closeQuietly(Bitstream bitstream) {
        try {
            bitstream.close();
        } catch (BitstreamException ignored) {
        }
    }
}
