/*
 * Client-to-server request for the building pack list, sent with the id of the menu the client has
 * open. The server answers with a VanillaVillageHouseListPacket built from its resource manager,
 * but only while that player's open menu is a MovingHouseMenu with the same containerId.
 */
package com.oblelix.network;

import com.oblelix.menu.MovingHouseMenu;
import com.oblelix.util.VanillaVillageHouseData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VanillaVillageHouseListRequestPacket(int containerId) implements CustomPacketPayload {
    public static final Type<VanillaVillageHouseListRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "vanilla_village_house_list_request"));
    public static final StreamCodec<FriendlyByteBuf, VanillaVillageHouseListRequestPacket> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> buffer.writeVarInt(packet.containerId),
                    buffer -> new VanillaVillageHouseListRequestPacket(buffer.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * A request from a non-server player, for a menu that was closed or replaced, or from any
     * other menu type is ignored without a reply, so a stale request sent after the screen closed
     * gets nothing back.
     */
    public static void handle(VanillaVillageHouseListRequestPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof MovingHouseMenu)) {
                return;
            }
            PacketDistributor.sendToPlayer(player, new VanillaVillageHouseListPacket(
                    VanillaVillageHouseData.list(player.getServer().getResourceManager())));
        });
    }
}
