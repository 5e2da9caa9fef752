/*
 * Client-to-server payload that sets the target count of a compact house through the player's open
 * machine-house menu. The container id is written as a var-int and the target as a var-long, and
 * both are read back in that order. The handler runs on the main thread. It drops the packet
 * unless the open menu has that id and wraps a compact house.
 */
package com.oblelix.network;

import com.oblelix.blockentity.CompactHouseBlockEntity;
import com.oblelix.menu.MachineHouseMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CompactHouseTargetPacket(int containerId, long targetCount) implements CustomPacketPayload {
    public static final Type<CompactHouseTargetPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "compact_house_target"));

    public static final StreamCodec<FriendlyByteBuf, CompactHouseTargetPacket> STREAM_CODEC =
            StreamCodec.of(CompactHouseTargetPacket::encode, CompactHouseTargetPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(FriendlyByteBuf buffer, CompactHouseTargetPacket packet) {
        buffer.writeVarInt(packet.containerId);
        // A var-long lets the target go beyond int range.
        buffer.writeVarLong(packet.targetCount);
    }

    private static CompactHouseTargetPacket decode(FriendlyByteBuf buffer) {
        return new CompactHouseTargetPacket(buffer.readVarInt(), buffer.readVarLong());
    }

    public static void handle(CompactHouseTargetPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A stale container id or a different machine type leaves everything unchanged.
            if (!(context.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof MachineHouseMenu menu)
                    || !(menu.getMachineContainer() instanceof CompactHouseBlockEntity compactHouse)) {
                return;
            }
            // The count is passed as received, including negative values.
            compactHouse.setTargetCount(packet.targetCount);
        });
    }
}
