/*
 * Sends an empty request from the client that makes the server look up a linker in the player's
 * inventory and open its first house through RemoteHouseAccess.
 */
package com.oblelix.network;

import com.oblelix.item.HouseLinkerItem;
import com.oblelix.item.RemoteHouseAccess;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Клиент просит сервер открыть первый дом линкера, найденного в инвентаре. */
public record HouseLinkerInventoryOpenPacket() implements CustomPacketPayload {
    public static final Type<HouseLinkerInventoryOpenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "house_linker_inventory_open"));
    /**
     * The payload has no fields, so encoding writes nothing and decoding just builds a new
     * instance.
     */
    public static final StreamCodec<FriendlyByteBuf, HouseLinkerInventoryOpenPacket> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> {}, buffer -> new HouseLinkerInventoryOpenPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(HouseLinkerInventoryOpenPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                int slot = HouseLinkerItem.findInventorySlot(player.getInventory());
                // A negative slot means no linker was found, and then nothing is opened. The slot
                // is found on the server, so the client never names one.
                if (slot >= 0) RemoteHouseAccess.openFirst(player, slot);
            }
        });
    }
}
