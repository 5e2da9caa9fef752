/*
 * Sends the client's chosen linker inventory slot and destination slot to the server. On the main
 * thread the server passes both values unchanged to RemoteHouseAccess.open.
 */
package com.oblelix.network;

import com.oblelix.item.RemoteHouseAccess;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Asks the server to open one explicitly selected linker destination. */
public record HouseLinkerRemoteOpenPacket(int inventorySlot, int slot) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<HouseLinkerRemoteOpenPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "oblelix", "house_linker_remote_open"));

    /**
     * Both fields are written as var-ints, inventorySlot first, and decode reads them in that
     * order. Swapping either side would swap the two indices.
     */
    public static final StreamCodec<FriendlyByteBuf, HouseLinkerRemoteOpenPacket> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> encode(packet, buffer), buffer -> decode(buffer));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void encode(HouseLinkerRemoteOpenPacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarInt(packet.inventorySlot);
        buffer.writeVarInt(packet.slot);
    }

    public static HouseLinkerRemoteOpenPacket decode(FriendlyByteBuf buffer) {
        return new HouseLinkerRemoteOpenPacket(buffer.readVarInt(), buffer.readVarInt());
    }

    public static void handle(HouseLinkerRemoteOpenPacket packet, IPayloadContext context) {
        // The handler checks neither index for range. It only skips a null player and hands both
        // values on as received.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player != null) RemoteHouseAccess.open(player, packet.inventorySlot, packet.slot);
        });
    }
}
