/*
 * Handles a client request to preview a vanilla village house structure while a MovingHouseMenu is
 * open. The codec carries the container id and structure id. handle runs on the server thread and
 * checks that the sender still has that exact menu open. It then loads the structure data,
 * compresses it with the player's registry access and replies with a
 * VanillaVillageHousePreviewPacket. The reply carries the same structure id, so the client can
 * match it to its request.
 */
package com.oblelix.network;

import com.oblelix.menu.MovingHouseMenu;
import com.oblelix.util.MovingStructureData;
import com.oblelix.util.VanillaVillageHouseData;

import java.io.IOException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VanillaVillageHousePreviewRequestPacket(int containerId, ResourceLocation structureId) implements CustomPacketPayload {
    public static final Type<VanillaVillageHousePreviewRequestPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "vanilla_village_house_preview_request"));
    public static final StreamCodec<FriendlyByteBuf, VanillaVillageHousePreviewRequestPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.containerId);
                buffer.writeResourceLocation(packet.structureId);
            },
            buffer -> new VanillaVillageHousePreviewRequestPacket(buffer.readVarInt(), buffer.readResourceLocation()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(VanillaVillageHousePreviewRequestPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Comparing container ids drops requests meant for a menu the player has since closed
            // or replaced, even when the new menu is also a MovingHouseMenu.
            if (player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof MovingHouseMenu)) return;

            MovingStructureData data = VanillaVillageHouseData.load(player.getServer(), packet.structureId);
            // An unknown or unloadable structure id gives null, and the request is dropped without
            // any reply.
            if (data == null) return;
            try {
                // If compression throws IOException, the catch below swallows it, so the client
                // just never receives a preview.
                byte[] bytes = data.toCompressedBytes(player.registryAccess());
                // Previews larger than 4 MiB are not sent
                if (bytes.length <= MovingStructureData.MAX_SYNCED_BYTES) {
                    PacketDistributor.sendToPlayer(player,
                            new VanillaVillageHousePreviewPacket(packet.structureId, bytes));
                }
            } catch (IOException ignored) {
            }
        });
    }
}
