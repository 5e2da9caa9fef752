/*
 * Lets the player pick a PNG skin in a native file dialog and uploads it to the server for an open
 * costume house menu. The file's byte length is checked, then the file is split into chunks. Each
 * chunk is sent as its own packet, and every packet shares one random transfer id and carries its
 * index and the total count. Dialog failures and read failures end in an action-bar message rather
 * than an exception.
 */
package com.oblelix.client;

import com.oblelix.costume.CostumeSkinStorage;
import com.oblelix.menu.CostumeHouseMenu;
import com.oblelix.network.CostumeSkinUploadPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class CostumeSkinFileClient {
    private CostumeSkinFileClient() {
    }

    public static void chooseAndUpload(CostumeHouseMenu menu) {
        Path path = choose();
        if (path == null) {
            return;
        }
        try {
            byte[] bytes = Files.readAllBytes(path);
            // Empty files and files over the storage limit are refused before any packet is sent.
            if (bytes.length == 0 || bytes.length > CostumeSkinStorage.MAX_PNG_BYTES) {
                message("message.oblelix.costume_skin.invalid");
                return;
            }
            // Send the file in fixed-size chunks tagged with a shared transfer id.
            UUID transfer = UUID.randomUUID();
            // Ceiling division: a file two and a half chunks long gives 3 chunks; Math.max keeps
            // the count at least 1.
            int total = Math.max(1, (bytes.length + CostumeSkinUploadPacket.CHUNK_SIZE - 1) / CostumeSkinUploadPacket.CHUNK_SIZE);
            for (int i = 0; i < total; i++) {
                int start = i * CostumeSkinUploadPacket.CHUNK_SIZE;
                // The last chunk is cut at the end of the file, so it can be shorter than
                // CHUNK_SIZE.
                int end = Math.min(bytes.length, start + CostumeSkinUploadPacket.CHUNK_SIZE);
                PacketDistributor.sendToServer(new CostumeSkinUploadPacket(
                        menu.containerId, transfer, path.getFileName().toString(), i, total,
                        Arrays.copyOfRange(bytes, start, end)));
            }
        } catch (Exception exception) {
            // Any exception, including a read error, ends in the generic invalid message; chunks
            // already sent before the failure are not taken back.
            message("message.oblelix.costume_skin.invalid");
        }
    }

    private static Path choose() {
        try {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The filter pattern is allocated on the LWJGL memory stack, so it is valid only
                // inside this try-with-resources block.
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.png")).flip();
                Path directory = Minecraft.getInstance().gameDirectory.toPath().resolve("skins");
                String selected = TinyFileDialogs.tinyfd_openFileDialog(
                        "Select 64x64 Player Skin", directory.toString(), filters,
                        "Minecraft Skin PNG", false);
                // A cancelled dialog returns null, and a blank result is treated the same way.
                return selected == null || selected.isBlank() ? null
                        : Path.of(selected).toAbsolutePath().normalize();
            }
        } catch (Throwable error) {
            // Catching Throwable means linkage errors from the native dialog also end in a message
            // instead of escaping.
            message("message.oblelix.costume_skin.dialog_failed");
            return null;
        }
    }

    private static void message(String key) {
        // When there is no player, the message is silently dropped.
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.displayClientMessage(Component.translatable(key), true);
        }
    }
}
