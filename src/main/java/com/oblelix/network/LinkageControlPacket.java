/*
 * Reports the client's Linkage control state, target face and any mode step to the server. The
 * handler clears the control state unless the player holds an item with the Linkage enchantment in
 * either hand. Otherwise it records active and face in LinkagePlayerData. A nonzero modeDelta
 * changes the mode, sends the new ordinal back in a LinkageModeSyncPacket and shows the mode's
 * name in the action bar.
 */
package com.oblelix.network;

import com.oblelix.enchantment.LinkageMode;
import com.oblelix.enchantment.LinkagePlayerData;
import com.oblelix.registry.ModEnchantments;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LinkageControlPacket(boolean active, int faceOrdinal, int modeDelta)
        implements CustomPacketPayload {

    public static final Type<LinkageControlPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "linkage_control"));
    /**
     * Fields are written as a boolean and two var-ints in declaration order and read back the same
     * way.
     */
    public static final StreamCodec<FriendlyByteBuf, LinkageControlPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, packet) -> {
                        buffer.writeBoolean(packet.active);
                        buffer.writeVarInt(packet.faceOrdinal);
                        buffer.writeVarInt(packet.modeDelta);
                    },
                    buffer -> new LinkageControlPacket(
                            buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(LinkageControlPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !hasHeldLinkage(player)) {
                // Without a held Linkage item the control state is reset
                if (context.player() instanceof ServerPlayer player) {
                    LinkagePlayerData.updateControl(player, false, null);
                }
                return;
            }
            Direction[] values = Direction.values();
            // An out-of-range ordinal, such as -1, falls back to the side opposite the player's
            // facing, so a player facing NORTH gets SOUTH.
            Direction face = packet.faceOrdinal >= 0 && packet.faceOrdinal < values.length
                    ? values[packet.faceOrdinal]
                    : player.getDirection().getOpposite();
            LinkagePlayerData.updateControl(player, packet.active, face);
            if (packet.modeDelta != 0) {
                LinkageMode mode = LinkagePlayerData.changeMode(player, packet.modeDelta);
                // The resulting mode ordinal, not the delta, is sent back, so the client's preview
                // uses the server's value.
                PacketDistributor.sendToPlayer(player, new LinkageModeSyncPacket(mode.ordinal()));
                player.displayClientMessage(
                        Component.translatable("message.oblelix.linkage.mode",
                                Component.translatable(mode.translationKey())), true);
            }
        });
    }

    private static boolean hasHeldLinkage(ServerPlayer player) {
        // Linkage counts when the item in either hand has a level above zero.
        return ModEnchantments.getLevel(player.getMainHandItem(), ModEnchantments.LINKAGE) > 0
                || ModEnchantments.getLevel(player.getOffhandItem(), ModEnchantments.LINKAGE) > 0;
    }
}
