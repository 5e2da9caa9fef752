/*
 * Answers a client's request, made while the costume house menu is open, with the full skin state.
 * After checking that the sender's open menu is a costume house menu with the requested container
 * id, it sends the skin list, then the villager costume preset list, then one data packet with PNG
 * bytes for each stored skin.
 */
package com.oblelix.network;

import com.oblelix.costume.CostumeSkinStorage;
import com.oblelix.costume.VillagerCostumePresetStorage;
import com.oblelix.menu.CostumeHouseMenu;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CostumeSkinListRequestPacket(int containerId) implements CustomPacketPayload {
    public static final Type<CostumeSkinListRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "costume_skin_list_request"));
    public static final StreamCodec<FriendlyByteBuf, CostumeSkinListRequestPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeVarInt(packet.containerId),
            buf -> new CostumeSkinListRequestPacket(buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CostumeSkinListRequestPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof CostumeHouseMenu)) {
                return;
            }
            // The storage list is read once and reused, so the metadata list and the image packets
            // that follow describe the same set of entries.
            List<CostumeSkinStorage.Entry> entries = CostumeSkinStorage.list(player.getServer());
            PacketDistributor.sendToPlayer(player, CostumeSkinListPacket.from(entries));
            PacketDistributor.sendToPlayer(player, new VillagerCostumePresetListPacket(
                    VillagerCostumePresetStorage.list(player.getServer())));
            // Images are sent after the list, one packet per entry.
            for (CostumeSkinStorage.Entry entry : entries) {
                PacketDistributor.sendToPlayer(player, new CostumeSkinDataPacket(entry.id(), entry.png()));
            }
        });
    }
}
