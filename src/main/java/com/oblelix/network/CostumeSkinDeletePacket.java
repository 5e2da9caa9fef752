/*
 * Handles a client request to delete one stored costume skin on the server. On the main thread the
 * handler checks that the sender is a server player, that their open menu is a costume house menu
 * with the packet's container id, and that the skin id passes the storage's validity check. It
 * then deletes the skin, tells the player and resyncs skins to the whole server; an I/O failure is
 * logged and reported to the player instead.
 */
package com.oblelix.network;

import com.oblelix.ObleLixMod;
import com.oblelix.costume.CostumeSkinEvents;
import com.oblelix.costume.CostumeSkinStorage;
import com.oblelix.menu.CostumeHouseMenu;

import java.io.IOException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CostumeSkinDeletePacket(int containerId, String skinId) implements CustomPacketPayload {
    public static final Type<CostumeSkinDeletePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "costume_skin_delete"));
    public static final StreamCodec<FriendlyByteBuf, CostumeSkinDeletePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.containerId);
                buffer.writeUtf(packet.skinId, 24);
            },
            buffer -> new CostumeSkinDeletePacket(buffer.readVarInt(), buffer.readUtf(24)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CostumeSkinDeletePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Matching the container id drops a packet sent from a screen that has since closed or
            // been replaced, without any message to the player.
            if (!(context.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof CostumeHouseMenu)
                    || !CostumeSkinStorage.validId(packet.skinId)) {
                return;
            }
            try {
                // The message and the sync happen only when delete returns true, so an id that
                // storage reports as not removed sends nothing to anyone.
                if (CostumeSkinStorage.delete(player.getServer(), packet.skinId)) {
                    player.displayClientMessage(Component.translatable(
                            "message.oblelix.costume_skin.deleted"), true);
                    CostumeSkinEvents.syncAll(player.getServer());
                }
            } catch (IOException exception) {
                ObleLixMod.LOGGER.warn("Could not delete costume skin {}", packet.skinId, exception);
                player.displayClientMessage(Component.translatable(
                        "message.oblelix.costume_skin.delete_failed"), true);
            }
        });
    }
}
