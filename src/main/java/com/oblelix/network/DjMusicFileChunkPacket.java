/*
 * Carries one piece of a music file to the client, whose handler passes it to
 * DjPlaybackClientHandler.handleFileChunk on the main thread. Each packet names the file, its
 * chunk index and the total chunk count, and holds a payload of at most CHUNK_SIZE bytes.
 */
package com.oblelix.network;

import com.oblelix.client.DjPlaybackClientHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DjMusicFileChunkPacket(String fileName, int chunkIndex, int totalChunks, byte[] data)
        implements CustomPacketPayload {

    public static final Type<DjMusicFileChunkPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "dj_music_file_chunk"));
    public static final StreamCodec<FriendlyByteBuf, DjMusicFileChunkPacket> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> encode(packet, buffer), DjMusicFileChunkPacket::decode);

    public static final int CHUNK_SIZE = 32 * 1024;
    public static final long MAX_FILE_BYTES = 96L * 1024L * 1024L;
    /**
     * Ceiling division: a 96 MiB limit in 32 KiB chunks gives (100663296 + 32767) / 32768 = 3072
     * chunks, and a partial last chunk would still count as one.
     */
    public static final int MAX_TOTAL_CHUNKS = (int) ((MAX_FILE_BYTES + CHUNK_SIZE - 1) / CHUNK_SIZE);
    private static final int MAX_FILE_NAME_LENGTH = 256;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(DjMusicFileChunkPacket packet, FriendlyByteBuf buffer) {
        buffer.writeUtf(packet.fileName, MAX_FILE_NAME_LENGTH);
        buffer.writeVarInt(packet.chunkIndex);
        buffer.writeVarInt(packet.totalChunks);
        buffer.writeByteArray(packet.data);
    }

    public static DjMusicFileChunkPacket decode(FriendlyByteBuf buffer) {
        // Decoding throws if the name is longer than MAX_FILE_NAME_LENGTH characters or the
        // payload is larger than CHUNK_SIZE bytes.
        return new DjMusicFileChunkPacket(buffer.readUtf(MAX_FILE_NAME_LENGTH), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readByteArray(CHUNK_SIZE));
    }

    public static void handle(DjMusicFileChunkPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> DjPlaybackClientHandler.handleFileChunk(packet));
    }
}
