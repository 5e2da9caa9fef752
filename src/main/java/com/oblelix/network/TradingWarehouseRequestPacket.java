/*
 * Client request for a fresh listing of the linked warehouse's contents. The server answers with a
 * TradingWarehouseContentsPacket sent to the same player. handle replies only if the open menu
 * matches the container id, is a TradingTableWarehouseMenu, has a table, and that table has a
 * linked warehouse box. If any check fails, nothing is sent back and the client keeps the listing
 * it last received.
 */
package com.oblelix.network;

import com.oblelix.menu.TradingTableWarehouseMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TradingWarehouseRequestPacket(int containerId) implements CustomPacketPayload {
    public static final Type<TradingWarehouseRequestPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "trading_warehouse_request"));
    public static final StreamCodec<FriendlyByteBuf, TradingWarehouseRequestPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeVarInt(packet.containerId),
            buf -> new TradingWarehouseRequestPacket(buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TradingWarehouseRequestPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu.containerId == packet.containerId
                    && player.containerMenu instanceof TradingTableWarehouseMenu menu
                    && menu.getTable() != null
                    && menu.getTable().getLinkedWarehouseBox() != null) {
                // sendToPlayer addresses the reply to the requesting player alone.
                PacketDistributor.sendToPlayer(player, new TradingWarehouseContentsPacket(menu.getTable().getWarehouseItems()));
            }
        });
    }
}
