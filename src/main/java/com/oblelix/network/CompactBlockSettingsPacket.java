/*
 * Client-to-server payload that changes one setting of a compact block storage through its open
 * menu. The setting field selects the field to change by the constants below. The value is a long
 * so it can carry counts and thresholds, while toggles treat any non-zero value as true. The codec
 * writes the container id and setting as var-ints and the value as a var-long, and reads them back
 * in the same order.
 */
package com.oblelix.network;

import com.oblelix.blockentity.CompactBlockBlockEntity;
import com.oblelix.menu.CompactBlockMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CompactBlockSettingsPacket(int containerId, int setting, long value) implements CustomPacketPayload {
    /**
     * Only these numbers travel on the wire, so client and server must agree on them.
     */
    public static final int LOCK = 0;
    public static final int HIDE_COUNT = 1;
    public static final int MAX_ENABLED = 2;
    public static final int MAX_COUNT = 3;
    public static final int REDSTONE_ENABLED = 4;
    public static final int REDSTONE_THRESHOLD = 5;
    public static final int REDSTONE_ABOVE = 6;

    public static final Type<CompactBlockSettingsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "compact_block_settings"));

    public static final StreamCodec<FriendlyByteBuf, CompactBlockSettingsPacket> STREAM_CODEC =
            StreamCodec.of(CompactBlockSettingsPacket::encode, CompactBlockSettingsPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(FriendlyByteBuf buffer, CompactBlockSettingsPacket packet) {
        buffer.writeVarInt(packet.containerId);
        buffer.writeVarInt(packet.setting);
        // A var-long keeps small values short while still allowing full long counts.
        buffer.writeVarLong(packet.value);
    }

    private static CompactBlockSettingsPacket decode(FriendlyByteBuf buffer) {
        return new CompactBlockSettingsPacket(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarLong());
    }

    public static void handle(CompactBlockSettingsPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A packet whose container id no longer matches the open menu is stale and is dropped.
            if (!(context.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof CompactBlockMenu menu)) {
                return;
            }
            CompactBlockBlockEntity storage = menu.getStorage();
            // A menu without backing storage has nothing to change.
            if (storage == null) {
                return;
            }
            // Boolean settings use value != 0, so 1 and -5 both enable. Count and threshold values
            // are passed as received.
            if (packet.setting == LOCK) {
                storage.setLocked(packet.value != 0);
            } else if (packet.setting == HIDE_COUNT) {
                storage.setCountHidden(packet.value != 0);
            } else if (packet.setting == MAX_ENABLED) {
                storage.setMaxEnabled(packet.value != 0);
            } else if (packet.setting == MAX_COUNT) {
                storage.setMaxCount(packet.value);
            } else if (packet.setting == REDSTONE_ENABLED) {
                storage.setRedstoneEnabled(packet.value != 0);
            } else if (packet.setting == REDSTONE_THRESHOLD) {
                storage.setRedstoneThreshold(packet.value);
            } else if (packet.setting == REDSTONE_ABOVE) {
                // An unknown setting code matches no branch and changes nothing.
                storage.setRedstoneAbove(packet.value != 0);
            }
        });
    }
}
