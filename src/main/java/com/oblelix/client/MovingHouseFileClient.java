/*
 * Client half of moving-house file export and import through native file dialogs. Export picks a
 * save path, records it under a random transfer id and asks the server for the building;
 * acceptDownload then gathers the returned chunks in memory, in order, and writes the file after
 * the last one. Import reads a chosen .vhouse file, checks its size and that it parses as
 * structure data, and sends it in fixed-size chunks under a new id. DOWNLOADS holds pending
 * exports until they finish or fail, or until clearTransfers runs at logout.
 */
package com.oblelix.client;

import com.oblelix.menu.MovingHouseMenu;
import com.oblelix.network.MovingHouseActionPacket;
import com.oblelix.network.MovingHouseFileDownloadPacket;
import com.oblelix.network.MovingHouseFileUploadPacket;
import com.oblelix.util.MovingStructureData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class MovingHouseFileClient {
    /**
     * Pending exports keyed by the transfer id sent in the export request; chunks with an unknown
     * id are ignored.
     */
    private static final Map<UUID, DownloadState> DOWNLOADS = new HashMap<>();

    private MovingHouseFileClient() {
    }

    public static void beginExport(MovingHouseMenu menu) {
        // Export needs a house in capture mode that holds a villager, while import requires a
        // house not in capture mode.
        if (menu.getHouse() == null || !menu.getHouse().isCaptureMode() || !menu.getHouse().hasVillager()) {
            message("message.oblelix.moving_house.need_villager");
            return;
        }
        Path path = chooseSavePath();
        if (path == null) {
            return;
        }
        UUID id = UUID.randomUUID();
        DOWNLOADS.put(id, new DownloadState(path));
        // Sends action 2 with the new id, so the returned chunks can be matched to this save path.
        PacketDistributor.sendToServer(new MovingHouseActionPacket(menu.containerId, 2, id));
    }

    public static void beginImport(MovingHouseMenu menu) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || menu.getHouse() == null || menu.getHouse().isCaptureMode() || !menu.getHouse().hasVillager()) {
            message("message.oblelix.moving_house.need_villager");
            return;
        }
        Path path = chooseOpenPath();
        if (path == null) {
            return;
        }
        try {
            // The whole file is checked locally first: an empty file, one over the upload cap, or
            // data that does not parse is reported as failed and nothing is sent.
            byte[] bytes = Files.readAllBytes(path);
            if (bytes.length == 0 || bytes.length > MovingHouseFileUploadPacket.MAX_FILE_BYTES
                    || MovingStructureData.fromCompressedBytes(bytes, minecraft.level.registryAccess(), true) == null) {
                message("message.oblelix.moving_house.import_failed");
                return;
            }
            UUID id = UUID.randomUUID();
            // Ceiling division: if CHUNK_SIZE were 30000, a 70000-byte file would give 3 chunks of
            // 30000, 30000 and 10000 bytes.
            int total = Math.max(1, (bytes.length + MovingHouseFileUploadPacket.CHUNK_SIZE - 1) / MovingHouseFileUploadPacket.CHUNK_SIZE);
            for (int index = 0; index < total; index++) {
                int start = index * MovingHouseFileUploadPacket.CHUNK_SIZE;
                int length = Math.min(MovingHouseFileUploadPacket.CHUNK_SIZE, bytes.length - start);
                PacketDistributor.sendToServer(new MovingHouseFileUploadPacket(menu.containerId, id, index, total,
                        Arrays.copyOfRange(bytes, start, start + length)));
            }
        } catch (IOException | RuntimeException exception) {
            // RuntimeException is caught too, so a parse or packet error ends in the import_failed
            // message; chunks already sent are not withdrawn.
            message("message.oblelix.moving_house.import_failed");
        }
    }

    public static void acceptDownload(MovingHouseFileDownloadPacket packet) {
        DownloadState state = DOWNLOADS.get(packet.transferId());
        if (state == null) {
            return;
        }
        // Malformed counts end the transfer.
        if (packet.chunkIndex() < 0 || packet.totalChunks() <= 0) {
            DOWNLOADS.remove(packet.transferId());
            message("message.oblelix.moving_house.export_failed");
            return;
        }
        // The first chunk fixes totalChunks. Every later chunk must repeat it, carry the next
        // index and keep the buffered total within MAX_FILE_BYTES, or the export is dropped.
        if (state.totalChunks == 0) {
            state.totalChunks = packet.totalChunks();
        }
        if (state.totalChunks != packet.totalChunks() || state.nextChunk != packet.chunkIndex()
                || state.output.size() + packet.data().length > MovingHouseFileUploadPacket.MAX_FILE_BYTES) {
            DOWNLOADS.remove(packet.transferId());
            message("message.oblelix.moving_house.export_failed");
            return;
        }
        state.output.writeBytes(packet.data());
        state.nextChunk++;
        if (state.nextChunk < state.totalChunks) {
            return;
        }
        // The entry is removed before writing, so a failed write also ends the transfer.
        DOWNLOADS.remove(packet.transferId());
        try {
            Path parent = state.path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Overwrites any existing file at the chosen path.
            Files.write(state.path, state.output.toByteArray());
            message("message.oblelix.moving_house.file_saved", state.path.getFileName().toString());
        } catch (IOException exception) {
            message("message.oblelix.moving_house.export_failed");
        }
    }

    public static void clearTransfers() {
        DOWNLOADS.clear();
    }

    /**
     * Opens a save dialog filtered to *.vhouse, defaulting to building.vhouse in the buildings
     * folder. A cancelled dialog gives null, a missing extension is added, and any throwable from
     * the native call is reported and treated as a cancel.
     */
    private static Path chooseSavePath() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.vhouse")).flip();
            String selected = TinyFileDialogs.tinyfd_saveFileDialog(
                    "Save Villager House Building",
                    defaultDirectory().resolve("building.vhouse").toString(),
                    filters,
                    "Villager House Building"
            );
            if (selected == null || selected.isBlank()) {
                return null;
            }
            // The extension check ignores case, so building.VHOUSE is kept as is.
            if (!selected.toLowerCase(Locale.ROOT).endsWith(".vhouse")) {
                selected = selected + ".vhouse";
            }
            return Path.of(selected).toAbsolutePath().normalize();
        } catch (Throwable exception) {
            message("message.oblelix.moving_house.file_dialog_failed");
            return null;
        }
    }

    private static Path chooseOpenPath() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.vhouse")).flip();
            String selected = TinyFileDialogs.tinyfd_openFileDialog(
                    "Open Villager House Building",
                    defaultDirectory().toString(),
                    filters,
                    "Villager House Building",
                    false
            );
            return selected == null || selected.isBlank() ? null : Path.of(selected).toAbsolutePath().normalize();
        } catch (Throwable exception) {
            message("message.oblelix.moving_house.file_dialog_failed");
            return null;
        }
    }

    /**
     * Returns the folder under the game directory even when creating it failed.
     */
    private static Path defaultDirectory() {
        Path directory = Minecraft.getInstance().gameDirectory.toPath().resolve("oblelix-buildings");
        try {
            Files.createDirectories(directory);
        } catch (IOException ignored) {
        }
        return directory;
    }

    private static void message(String key, Object... args) {
        if (Minecraft.getInstance().player != null) {
            // The true flag shows the message on the action bar; nothing is shown when no player
            // is present.
            Minecraft.getInstance().player.displayClientMessage(Component.translatable(key, args), true);
        }
    }

    private static final class DownloadState {
        private final Path path;
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        /**
         * Stays 0 until the first chunk sets it.
         */
        private int totalChunks;
        private int nextChunk;

        private DownloadState(Path path) {
            this.path = path;
        }
    }
}
