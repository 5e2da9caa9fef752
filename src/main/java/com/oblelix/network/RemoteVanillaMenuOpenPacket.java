/*
 * Carries a menu container id and, on receipt, records it with
 * RemoteVanillaTabsEvents.markRemoteMenu. The codec writes and reads only that id.
 */
package com.oblelix.network;

import com.oblelix.client.screen.RemoteVanillaTabsEvents;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RemoteVanillaMenuOpenPacket(int containerId) implements CustomPacketPayload {
    public static final Type<RemoteVanillaMenuOpenPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "remote_vanilla_menu_open"));
    /**
     * The id is the only field and is sent as a VarInt, so a small id takes one byte; decode reads
     * the one value that encode writes.
     */
    public static final StreamCodec<FriendlyByteBuf, RemoteVanillaMenuOpenPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeVarInt(packet.containerId),
            buf -> new RemoteVanillaMenuOpenPacket(buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RemoteVanillaMenuOpenPacket packet, IPayloadContext context) {
        // enqueueWork moves the call off the network thread onto the main thread, where the
        // screen-side tab state is handled.
        context.enqueueWork(() -> RemoteVanillaTabsEvents.markRemoteMenu(packet.containerId));
    }
}
