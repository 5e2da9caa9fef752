/*
 * Client-to-server payload that edits a linked cartography house through the player's open
 * machine-house menu. The direction field carries either an action code (toggle preview or clear
 * link) or a side index 0 to 4 whose range is set to value. The handler runs on the main thread
 * and checks that the open menu matches the packet's container id. It then pushes the updated menu
 * data back to the client.
 */
package com.oblelix.network;

import com.oblelix.blockentity.CartographyHouseBlockEntity;
import com.oblelix.menu.MachineHouseMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CartographyHouseSettingsPacket(int containerId, int direction, int value)
        implements CustomPacketPayload {
    public static final int TOGGLE_PREVIEW = -1;
    public static final int CLEAR_LINK = -2;
    public static final Type<CartographyHouseSettingsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "multi_house_settings"));
    // The direction is written shifted by one so the negative action codes stay small var-ints.
    public static final StreamCodec<FriendlyByteBuf, CartographyHouseSettingsPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.containerId);
                // For example, CLEAR_LINK -2 is written as -1 and TOGGLE_PREVIEW -1 as 0, and the
                // reader subtracts the same one.
                buffer.writeVarInt(packet.direction + 1);
                buffer.writeVarInt(packet.value);
            },
            buffer -> new CartographyHouseSettingsPacket(
                    buffer.readVarInt(), buffer.readVarInt() - 1, buffer.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CartographyHouseSettingsPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The packet is dropped when the menu was closed or replaced, when the container is
            // not a cartography house, or when the house has no link. Even clearing a link
            // therefore needs an existing one.
            if (!(context.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof MachineHouseMenu menu)
                    || !(menu.getMachineContainer() instanceof CartographyHouseBlockEntity house)
                    || !house.hasLinkedHouse()) {
                return;
            }
            if (packet.direction == CLEAR_LINK) {
                house.clearLink();
            } else if (packet.direction == TOGGLE_PREVIEW) {
                house.togglePreview();
            } else if (packet.direction >= 0 && packet.direction < 5 && packet.value >= 0) {
                house.setRange(packet.direction, packet.value);
            }
            // Runs for every packet that passes the checks, including ones whose direction changed
            // nothing.
            menu.broadcastChanges();
        });
    }
}
