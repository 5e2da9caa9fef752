/*
 * Sends a snapshot of warehouse item stacks, each with a separate long count, and on arrival hands
 * the list to the open TradingTableWarehouseScreen. encode writes an entry count followed by a
 * stack and a count for each entry, and decode reads them back in the same order, so the two must
 * change together. TradingWarehouseRequestPacket builds this packet from the table's warehouse
 * items. If another screen is open by the time handle runs, the data is dropped.
 */
package com.oblelix.network;

import com.oblelix.client.screen.TradingTableWarehouseScreen;
import com.oblelix.util.WarehouseContents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TradingWarehouseContentsPacket(List<WarehouseContents.ItemEntry> entries) implements CustomPacketPayload {
    public static final Type<TradingWarehouseContentsPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "trading_warehouse_contents"));
    /**
     * RegistryFriendlyByteBuf is needed because the item stack codec uses registry access to write
     * items.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TradingWarehouseContentsPacket> STREAM_CODEC = StreamCodec.of(TradingWarehouseContentsPacket::encode, TradingWarehouseContentsPacket::decode);

    private static void encode(RegistryFriendlyByteBuf buf, TradingWarehouseContentsPacket packet) {
        buf.writeVarInt(packet.entries.size());
        for (WarehouseContents.ItemEntry entry : packet.entries) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, entry.stack());
            // The count travels as a VarLong beside the stack, so a total larger than an int still
            // arrives intact.
            buf.writeVarLong(entry.count());
        }
    }

    private static TradingWarehouseContentsPacket decode(RegistryFriendlyByteBuf buf) {
        // Cap the initial capacity so an oversized length prefix cannot force a huge allocation
        int size = buf.readVarInt();
        // A prefix of 10 reserves 10 slots. A prefix of one million starts the list at 4096, and
        // the list only grows as entries actually decode.
        List<WarehouseContents.ItemEntry> entries = new ArrayList<>(Math.min(4096, size));
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the stack is decoded before the count,
            // matching the order in encode.
            entries.add(new WarehouseContents.ItemEntry(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readVarLong()));
        }
        return new TradingWarehouseContentsPacket(entries);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TradingWarehouseContentsPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            var screen = Minecraft.getInstance().screen;
            // The reply may arrive after the player has closed or switched screens. In that case
            // the instanceof check fails and the entries are ignored.
            if (screen instanceof TradingTableWarehouseScreen warehouseScreen) {
                warehouseScreen.updateContents(packet.entries);
            }
        });
    }
}
