/*
 * Tells the server to change the requested amount of one item in the open
 * TradingTableWarehouseMenu by a signed delta. The payload is the container id, the item stack and
 * the delta, encoded and decoded in that order. handle passes the stack and delta to adjustRequest
 * only if the sender's open menu still matches the id and the type. How the delta is applied is
 * left to the menu.
 */
package com.oblelix.network;

import com.oblelix.menu.TradingTableWarehouseMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TradingWarehouseSelectPacket(int containerId, ItemStack stack, long delta) implements CustomPacketPayload {
    public static final Type<TradingWarehouseSelectPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "trading_warehouse_select"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TradingWarehouseSelectPacket> STREAM_CODEC = StreamCodec.of(TradingWarehouseSelectPacket::encode, TradingWarehouseSelectPacket::decode);

    private static void encode(RegistryFriendlyByteBuf buf, TradingWarehouseSelectPacket packet) {
        buf.writeVarInt(packet.containerId);
        // OPTIONAL_STREAM_CODEC also accepts an empty stack, which the plain ItemStack stream
        // codec does not.
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, packet.stack);
        buf.writeVarLong(packet.delta);
    }

    private static TradingWarehouseSelectPacket decode(RegistryFriendlyByteBuf buf) {
        // Constructor arguments are evaluated left to right, so the id, stack and delta are read
        // in the same order that encode wrote them.
        return new TradingWarehouseSelectPacket(buf.readVarInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readVarLong());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TradingWarehouseSelectPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A packet whose id belongs to a closed or different menu fails this check and is
            // ignored.
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu.containerId == packet.containerId
                    && player.containerMenu instanceof TradingTableWarehouseMenu menu) {
                menu.adjustRequest(packet.stack, packet.delta);
            }
        });
    }
}
