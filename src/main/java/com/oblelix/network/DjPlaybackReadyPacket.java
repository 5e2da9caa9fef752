/*
 * Carries a client's ready flag for a prepare id and block position to the server. handle queues
 * the work on the main thread, takes the sending player from the context and passes the packet
 * with that player to DjPlaybackControlPacket.handleClientReady.
 */
package com.oblelix.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DjPlaybackReadyPacket(UUID prepareId, BlockPos pos, boolean ready) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DjPlaybackReadyPacket> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("oblelix", "dj_playback_ready")
    );

    public static final StreamCodec<FriendlyByteBuf, DjPlaybackReadyPacket> STREAM_CODEC = StreamCodec.of(
        (buffer, packet) -> encode(packet, buffer),
        buffer -> decode(buffer)
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * decode reads the id, position and flag in this same order.
     */
    public static void encode(DjPlaybackReadyPacket packet, FriendlyByteBuf buffer) {
        buffer.writeUUID(packet.prepareId);
        buffer.writeBlockPos(packet.pos);
        buffer.writeBoolean(packet.ready);
    }

    public static DjPlaybackReadyPacket decode(FriendlyByteBuf buffer) {
        return new DjPlaybackReadyPacket(buffer.readUUID(), buffer.readBlockPos(), buffer.readBoolean());
    }

    public static void handle(DjPlaybackReadyPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = (ServerPlayer) context.player();
            // With no player in the context the callback is skipped, so handleClientReady always
            // receives a sender.
            if (sender != null) {
                DjPlaybackControlPacket.handleClientReady(packet, sender);
            }
        });
    }
}
