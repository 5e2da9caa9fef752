/*
 * Asks the server to run the warehouse work of the player's open TradingTableWarehouseMenu,
 * identified by container id. handle acts only when the sender's current menu still has that id
 * and is that menu type, so a request for a menu that is already closed does nothing. After the
 * work, both the menu and the player's inventory menu push their changes to the client.
 */
package com.oblelix.network;

import com.oblelix.menu.TradingTableWarehouseMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TradingWarehouseExecutePacket(int containerId) implements CustomPacketPayload {
    public static final Type<TradingWarehouseExecutePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "trading_warehouse_execute"));
    public static final StreamCodec<FriendlyByteBuf, TradingWarehouseExecutePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeVarInt(packet.containerId),
            buf -> new TradingWarehouseExecutePacket(buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TradingWarehouseExecutePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Matching the containerId rejects packets sent for a menu the player has since closed
            // or replaced with another.
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu.containerId == packet.containerId
                    && player.containerMenu instanceof TradingTableWarehouseMenu menu) {
                menu.executeWarehouseWork(player);
                menu.broadcastChanges();
                // The inventory menu is synced separately, so that changes the work makes to the
                // player's own inventory reach the client while a different menu is open.
                player.inventoryMenu.broadcastChanges();
            }
        });
    }
}
