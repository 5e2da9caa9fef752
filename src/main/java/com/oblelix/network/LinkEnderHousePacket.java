/*
 * Sends two keywords typed in an Ender House menu to the server, which either links the house by
 * them or stores them as draft keywords. Before writing, each string is trimmed and cut to 10
 * characters, matching the 10-character limit that writeUtf and readUtf enforce on the buffer.
 */
package com.oblelix.network;

import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.menu.MachineHouseMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Связывает Ender House по keywords или сохраняет их как draft. */
public record LinkEnderHousePacket(
        int containerId, String first, String second, boolean link)
        implements CustomPacketPayload {

    public static final Type<LinkEnderHousePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "link_ender_house"));
    public static final StreamCodec<FriendlyByteBuf, LinkEnderHousePacket> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> encode(packet, buffer), LinkEnderHousePacket::decode);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void encode(LinkEnderHousePacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarInt(packet.containerId);
        // Without sanitize, a longer string would make writeUtf throw instead of sending. For
        // example, "  hello world " trims to 11 characters and is sent as "hello worl".
        buffer.writeUtf(sanitize(packet.first), 10);
        buffer.writeUtf(sanitize(packet.second), 10);
        buffer.writeBoolean(packet.link);
    }

    public static LinkEnderHousePacket decode(FriendlyByteBuf buffer) {
        return new LinkEnderHousePacket(buffer.readVarInt(), buffer.readUtf(10),
                buffer.readUtf(10), buffer.readBoolean());
    }

    public static void handle(LinkEnderHousePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            // Requests for a menu the player has since closed or replaced are dropped.
            if (player == null || player.containerMenu.containerId != packet.containerId) return;
            if (!(player.containerMenu instanceof MachineHouseMenu menu)) return;
            if (menu.getMachineContainer() instanceof EnderHouseBlockEntity ender) {
                // A link request goes ahead only when the house has a villager. With link set and
                // no villager, neither the link nor the draft is written.
                if (packet.link && ender.hasVillager()) ender.link(packet.first, packet.second);
                else if (!packet.link) ender.setDraftKeywords(packet.first, packet.second);
            }
        });
    }

    private static String sanitize(String value) {
        // A null value is sent as an empty string.
        if (value == null) return "";
        value = value.trim();
        return value.length() > 10 ? value.substring(0, 10) : value;
    }
}
