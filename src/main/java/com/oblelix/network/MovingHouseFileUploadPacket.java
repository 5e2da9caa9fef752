/*
 * Receives a structure file from the client in chunks, rebuilds it for each player and transfer,
 * and loads the result into the house behind the player's open Moving House menu. Each chunk is
 * checked against the menu state, fixed bounds on counts and sizes, and the UploadState stored for
 * its key; chunks must arrive in order starting at 0. After the last chunk the bytes are parsed
 * into MovingStructureData and passed to loadPortableStructure, and the outcome is shown on the
 * action bar. UPLOADS is shared static state that lasts between packets.
 */
package com.oblelix.network;

import com.oblelix.ObleLixMod;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.menu.MovingHouseMenu;
import com.oblelix.util.MovingStructureData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MovingHouseFileUploadPacket(
        int containerId,
        UUID transferId,
        int chunkIndex,
        int totalChunks,
        byte[] data) implements CustomPacketPayload {
    /**
     * 24576 bytes per chunk; both packet decoders also use it as the largest array they accept.
     * The file limit is 4194304 bytes.
     */
    public static final int CHUNK_SIZE = 24 * 1024;
    public static final int MAX_FILE_BYTES = 4 * 1024 * 1024;
    public static final Type<MovingHouseFileUploadPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "moving_house_file_upload"));

    public static final StreamCodec<FriendlyByteBuf, MovingHouseFileUploadPacket> STREAM_CODEC = StreamCodec.of(
            MovingHouseFileUploadPacket::encode, MovingHouseFileUploadPacket::decode);
    /**
     * Partial uploads, keyed by player and transfer. An entry is removed on completion, on
     * rejection, when the same player starts another transfer, or by forgetPlayer.
     */
    private static final Map<UploadKey, UploadState> UPLOADS = new ConcurrentHashMap<>();

    private static void encode(FriendlyByteBuf buffer, MovingHouseFileUploadPacket packet) {
        buffer.writeVarInt(packet.containerId);
        buffer.writeUUID(packet.transferId);
        buffer.writeVarInt(packet.chunkIndex);
        buffer.writeVarInt(packet.totalChunks);
        buffer.writeByteArray(packet.data);
    }

    private static MovingHouseFileUploadPacket decode(FriendlyByteBuf buffer) {
        return new MovingHouseFileUploadPacket(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readByteArray(CHUNK_SIZE));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MovingHouseFileUploadPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Uploads are accepted only into a MovingHouseMenu whose house has a villager and is
            // not in capture mode. Other packets are dropped with no message and leave any partial
            // upload untouched.
            if (!(context.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof MovingHouseMenu menu)
                    || menu.getHouse() == null
                    || !menu.getHouse().hasVillager()
                    || menu.getHouse().isCaptureMode()) {
                return;
            }
            // The chunk-count cap is 4194304 / 24576 + 1 = 170 + 1 = 171, the count the export
            // path produces for a file at the limit. Empty chunks are rejected.
            if (packet.totalChunks <= 0 || packet.totalChunks > MAX_FILE_BYTES / CHUNK_SIZE + 1
                    || packet.chunkIndex < 0 || packet.chunkIndex >= packet.totalChunks
                    || packet.data.length == 0 || packet.data.length > CHUNK_SIZE) {
                reject(player, packet.transferId, "message.oblelix.moving_house.import_failed");
                return;
            }

            UploadKey key = new UploadKey(player.getUUID(), packet.transferId);
            // Starting a transfer discards any other partial upload from the same player.
            if (packet.chunkIndex == 0) {
                // Only runs on chunk 0, so a player can have at most one partial upload after a
                // new transfer begins.
                UPLOADS.keySet().removeIf(other -> other.playerId().equals(key.playerId()) && !other.equals(key));
            }
            // The first packet seen for a key creates the state with nextChunk 0. If that packet
            // is not chunk 0, the check below fails: for example, a first packet with index 3 is
            // compared with 0, and the entry is removed.
            UploadState state = UPLOADS.computeIfAbsent(key,
                    ignored -> new UploadState(packet.containerId, packet.totalChunks));
            // A changed container id or total, a repeated or skipped index, or a running size
            // above 4194304 bytes discards the whole transfer.
            if (state.containerId != packet.containerId || state.totalChunks != packet.totalChunks
                    || state.nextChunk != packet.chunkIndex
                    || state.output.size() + packet.data.length > MAX_FILE_BYTES) {
                UPLOADS.remove(key);
                reject(player, packet.transferId, "message.oblelix.moving_house.import_failed");
                return;
            }

            state.output.writeBytes(packet.data);
            state.nextChunk++;
            // Until the last index has been written the handler returns silently; only completion
            // or rejection produces a message.
            if (state.nextChunk < state.totalChunks) {
                return;
            }
            // The entry is removed before parsing, so a parse that throws leaves nothing behind.
            UPLOADS.remove(key);

            try {
                MovingStructureData structure = MovingStructureData.fromCompressedBytes(state.output.toByteArray(),
                        player.level().registryAccess(), true);
                MovingHouseBlockEntity house = menu.getHouse();
                // A null structure or a false result from the house both count as failure.
                boolean imported = structure != null && house.loadPortableStructure(structure);
                player.displayClientMessage(Component.translatable(imported
                        ? "message.oblelix.moving_house.imported"
                        : "message.oblelix.moving_house.import_failed"), true);
            } catch (IOException | RuntimeException exception) {
                ObleLixMod.LOGGER.warn("Rejected invalid .vhouse upload from {}",
                        player.getGameProfile().getName(), exception);
                reject(player, packet.transferId, "message.oblelix.moving_house.import_failed");
            }
        });
    }

    private static void reject(ServerPlayer player, UUID transferId, String key) {
        UPLOADS.remove(new UploadKey(player.getUUID(), transferId));
        player.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * Drops every partial upload for the player, whatever its transfer id.
     */
    public static void forgetPlayer(UUID playerId) {
        UPLOADS.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    private record UploadKey(UUID playerId, UUID transferId) {
    }

    /**
     * nextChunk is the only index accepted next. output grows by one chunk per accepted packet,
     * and the field is changed only inside tasks queued with enqueueWork.
     */
    private static final class UploadState {
        private final int containerId;
        private final int totalChunks;
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        private int nextChunk;

        private UploadState(int containerId, int totalChunks) {
            this.containerId = containerId;
            this.totalChunks = totalChunks;
        }
    }
}
