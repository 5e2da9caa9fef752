/*
 * Reports the result of a music upload to the client. The result includes the upload id, a success
 * flag, the hand involved, the display and file names, the file path, the duration in seconds and
 * a font colour. The codec writes the fields in a fixed order with size caps, and decode reads
 * them back in that same order. handle queues the decoded packet onto the main thread for the
 * client upload handler.
 */
package com.oblelix.network;

import com.oblelix.client.MusicMemoryUploadClientHandler;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MusicMemoryUploadResultPacket(
        UUID uploadId,
        boolean success,
        InteractionHand hand,
        String displayName,
        String fileName,
        String filePath,
        long durationSeconds,
        int fontColor) implements CustomPacketPayload {
    public static final Type<MusicMemoryUploadResultPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "music_memory_upload_result"));

    public static final StreamCodec<FriendlyByteBuf, MusicMemoryUploadResultPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(buffer, packet),
            buffer -> decode(buffer));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(FriendlyByteBuf buffer, MusicMemoryUploadResultPacket packet) {
        buffer.writeUUID(packet.uploadId);
        buffer.writeBoolean(packet.success);
        buffer.writeEnum(packet.hand);
        // The string caps of 512, 512 and 1024 characters must stay equal to those in decode, or
        // reading fails.
        buffer.writeUtf(packet.displayName, 512);
        buffer.writeUtf(packet.fileName, 512);
        buffer.writeUtf(packet.filePath, 1024);
        // A variable-length long keeps short durations down to one or two bytes.
        buffer.writeVarLong(packet.durationSeconds);
        // Only the 24 RGB bits are sent, so 0xFF112233 goes out as 0x112233 and the decoded font
        // colour is never negative.
        buffer.writeVarInt(packet.fontColor & 0xFFFFFF);
    }

    private static MusicMemoryUploadResultPacket decode(FriendlyByteBuf buffer) {
        return new MusicMemoryUploadResultPacket(
                buffer.readUUID(),
                buffer.readBoolean(),
                buffer.readEnum(InteractionHand.class),
                buffer.readUtf(512),
                buffer.readUtf(512),
                buffer.readUtf(1024),
                buffer.readVarLong(),
                buffer.readVarInt());
    }

    public static void handle(MusicMemoryUploadResultPacket packet, IPayloadContext context) {
        // The client handler runs through enqueueWork, on the main thread rather than the network
        // thread.
        context.enqueueWork(() -> MusicMemoryUploadClientHandler.handle(packet));
    }
}
