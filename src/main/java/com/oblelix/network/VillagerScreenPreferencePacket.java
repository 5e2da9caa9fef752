/*
 * Records whether the player prefers the villager inventory screen over trading. Unlike the switch
 * packet, it opens nothing and needs no open menu or nearby villager. The handler just stores the
 * flag through VillagerScreenPreference on the server thread.
 */
package com.oblelix.network;

import com.oblelix.menu.VillagerScreenPreference;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VillagerScreenPreferencePacket(boolean inventory) implements CustomPacketPayload {
    public static final Type<VillagerScreenPreferencePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "villager_screen_preference"));
    public static final StreamCodec<FriendlyByteBuf, VillagerScreenPreferencePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> buffer.writeBoolean(packet.inventory), buffer -> new VillagerScreenPreferencePacket(buffer.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(VillagerScreenPreferencePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A packet that arrives without a server-side player is ignored.
            if (context.player() instanceof ServerPlayer player)
                VillagerScreenPreference.setPrefersInventory(player, packet.inventory);
        });
    }
}
