/*
 * Lets the client change the head, body and leg sizes of one stored skin. The handler runs on the
 * main thread and drops the packet unless the sender's open menu is a costume house menu with the
 * matching container id and the player has a server. It then stores a new PlayerSkinSettings for
 * that skin id and resyncs skins to the whole server when the update reports a change. Any
 * exception from the update is only logged; the player gets no message.
 */
package com.oblelix.network;

import com.oblelix.ObleLixMod;
import com.oblelix.costume.CostumeSkinEvents;
import com.oblelix.costume.CostumeSkinStorage;
import com.oblelix.costume.PlayerSkinSettings;
import com.oblelix.menu.CostumeHouseMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CostumeSkinSettingsPacket(
        int containerId, String skinId, int headSize, int bodySize, int legSize)
        implements CustomPacketPayload {

    public static final Type<CostumeSkinSettingsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "costume_skin_settings"));

    public static final StreamCodec<FriendlyByteBuf, CostumeSkinSettingsPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.containerId);
                buffer.writeUtf(packet.skinId, 24);
                buffer.writeVarInt(packet.headSize);
                buffer.writeVarInt(packet.bodySize);
                buffer.writeVarInt(packet.legSize);
            },
            buffer -> new CostumeSkinSettingsPacket(buffer.readVarInt(), buffer.readUtf(24),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CostumeSkinSettingsPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof CostumeHouseMenu)
                    || player.getServer() == null) {
                return;
            }
            try {
                // syncAll runs only on a true result, so an update that storage reports as not
                // applied sends nothing to clients.
                if (CostumeSkinStorage.updateSettings(player.getServer(), packet.skinId,
                        new PlayerSkinSettings(packet.headSize, packet.bodySize, packet.legSize))) {
                    CostumeSkinEvents.syncAll(player.getServer());
                }
            } catch (Exception exception) {
                ObleLixMod.LOGGER.warn("Could not save player skin settings {}", packet.skinId, exception);
            }
        });
    }
}
