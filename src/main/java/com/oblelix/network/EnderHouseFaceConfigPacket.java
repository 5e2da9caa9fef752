/*
 * Carries a face configuration edit from an open Ender House menu to the server, which applies it
 * to one side or, with face 6, to all six. The four ints travel as var-ints in declaration order.
 * The handler first checks that the sender still has the matching menu open on a linked Ender
 * House, and only then changes anything.
 */
package com.oblelix.network;

import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.menu.MachineHouseMenu;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Сохраняет конфигурацию выбранной грани Ender House. Значение 6 означает «все стороны». */
public record EnderHouseFaceConfigPacket(int containerId, int face, int resource, int transfer)
        implements CustomPacketPayload {

    public static final Type<EnderHouseFaceConfigPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "ender_house_face_config"));

    /**
     * Encode writes containerId, face, resource and transfer in that order, and decode reads them
     * back in the same order, so the two must change together.
     */
    public static final StreamCodec<FriendlyByteBuf, EnderHouseFaceConfigPacket> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> packet.encode(buffer), buffer -> decode(buffer));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void encode(FriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeVarInt(face);
        buffer.writeVarInt(resource);
        buffer.writeVarInt(transfer);
    }

    private static EnderHouseFaceConfigPacket decode(FriendlyByteBuf buffer) {
        return new EnderHouseFaceConfigPacket(buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt());
    }

    public static void handle(EnderHouseFaceConfigPacket packet, IPayloadContext context) {
        // Runs on the main server thread. Any failed check, such as a stale containerId after the
        // menu closed or a face of 7 or -1, drops the packet silently.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof MachineHouseMenu menu)
                    || !(menu.getMachineContainer() instanceof EnderHouseBlockEntity ender)
                    || !ender.hasLink() || packet.face < 0 || packet.face > 6) {
                return;
            }
            if (packet.face == 6) {
                for (Direction side : Direction.values()) {
                    ender.setFaceConfiguration(side, packet.resource, packet.transfer);
                }
            } else {
                // Faces 0 to 5 index Direction.values(), so face 2 selects NORTH in the DOWN, UP,
                // NORTH, SOUTH, WEST, EAST order.
                ender.setFaceConfiguration(Direction.values()[packet.face], packet.resource, packet.transfer);
            }
            // Pushes the changed menu data to the client so the screen shows the new
            // configuration.
            player.containerMenu.broadcastChanges();
        });
    }
}
