/*
 * Carries a LinkageMode ordinal from server to client, sent by LinkageControlPacket after a mode
 * change. The client handler passes it to LinkagePreviewRenderer.setMode on the main thread.
 */
package com.oblelix.network;

import com.oblelix.client.LinkagePreviewRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LinkageModeSyncPacket(int mode) implements CustomPacketPayload {
    public static final Type<LinkageModeSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "linkage_mode_sync"));
    public static final StreamCodec<FriendlyByteBuf, LinkageModeSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, packet) -> buffer.writeVarInt(packet.mode),
                    buffer -> new LinkageModeSyncPacket(buffer.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(LinkageModeSyncPacket packet, IPayloadContext context) {
        // The ordinal is passed on as received, with no range check in this handler.
        context.enqueueWork(() -> LinkagePreviewRenderer.setMode(packet.mode));
    }
}
