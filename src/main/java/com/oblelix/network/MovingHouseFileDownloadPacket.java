/*
 * Carries one chunk of an exported Moving House file from the server to the client, or a failure
 * marker for the whole transfer. On the client thread each packet goes to
 * MovingHouseFileClient.acceptDownload with its transfer id, index and total.
 */
package com.oblelix.network;

import com.oblelix.client.MovingHouseFileClient;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MovingHouseFileDownloadPacket(
        UUID transferId,
        int chunkIndex,
        int totalChunks,
        byte[] data) implements CustomPacketPayload {
    public static final Type<MovingHouseFileDownloadPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "moving_house_file_download"));

    public static final StreamCodec<FriendlyByteBuf, MovingHouseFileDownloadPacket> STREAM_CODEC = StreamCodec.of(
            MovingHouseFileDownloadPacket::encode, MovingHouseFileDownloadPacket::decode);

    /**
     * The failure marker uses chunk index -1, a total of zero and empty data.
     */
    public static MovingHouseFileDownloadPacket failure(UUID transferId) {
        return new MovingHouseFileDownloadPacket(transferId, -1, 0, new byte[0]);
    }

    private static void encode(FriendlyByteBuf buffer, MovingHouseFileDownloadPacket packet) {
        buffer.writeUUID(packet.transferId);
        // Shifted by one so the failure index -1 is sent as a non-negative VarInt
        buffer.writeVarInt(packet.chunkIndex + 1);
        buffer.writeVarInt(packet.totalChunks);
        buffer.writeByteArray(packet.data);
    }

    private static MovingHouseFileDownloadPacket decode(FriendlyByteBuf buffer) {
        // Subtracting one undoes the shift done in encode. The array limit of CHUNK_SIZE matches
        // what the export loop produces, and readByteArray rejects a longer array.
        return new MovingHouseFileDownloadPacket(buffer.readUUID(), buffer.readVarInt() - 1, buffer.readVarInt(),
                buffer.readByteArray(MovingHouseFileUploadPacket.CHUNK_SIZE));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MovingHouseFileDownloadPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> MovingHouseFileClient.acceptDownload(packet));
    }
}
