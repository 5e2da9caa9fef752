/*
 * Carries an edit to an open music memory menu from the client to the server as a container id, an
 * action code, an entry index and a name. The codec writes the four fields in a fixed order and
 * reads them back in the same order. On the server, handle runs on the main thread, checks that
 * the sender's open menu still matches, and then calls either rename (action 4) or apply (actions
 * 0 to 3). Afterwards it broadcasts the menu changes.
 */
package com.oblelix.network;

import com.oblelix.menu.MusicMemoryMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MusicMemoryUpdatePacket(int containerId, int action, int index, String name) implements CustomPacketPayload {
    public static final Type<MusicMemoryUpdatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "music_memory_update"));

    public static final StreamCodec<FriendlyByteBuf, MusicMemoryUpdatePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            buffer -> decode(buffer));

    /**
     * Used for the non-rename actions, which carry an empty name; the name is still encoded.
     */
    public MusicMemoryUpdatePacket(int containerId, int action, int index) {
        this(containerId, action, index, "");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static MusicMemoryUpdatePacket rename(int containerId, int index, String name) {
        // Action code 4 is the one handle sends to the menu's rename method instead of apply.
        return new MusicMemoryUpdatePacket(containerId, 4, index, name);
    }

    public static void encode(MusicMemoryUpdatePacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarInt(packet.containerId);
        // Only the low 8 bits are written and readByte sign-extends, so an action such as 200
        // reads back as -56 and the range check in handle drops it.
        buffer.writeByte(packet.action);
        buffer.writeVarInt(packet.index);
        // The 128-character cap must match decode; a longer name fails at encoding rather than
        // being truncated.
        buffer.writeUtf(packet.name, 128);
    }

    public static MusicMemoryUpdatePacket decode(FriendlyByteBuf buffer) {
        return new MusicMemoryUpdatePacket(buffer.readVarInt(), buffer.readByte(), buffer.readVarInt(), buffer.readUtf(128));
    }

    public static void handle(MusicMemoryUpdatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer sender = (ServerPlayer)context.player();
            // The container id must equal the sender's currently open menu, so a packet sent for a
            // menu that has since been closed or replaced is ignored.
            if (sender != null && sender.containerMenu.containerId == packet.containerId
                    && sender.containerMenu instanceof MusicMemoryMenu menu
                    && packet.action >= 0 && packet.action <= 4) {
                // Action 4 is a rename; the others are passed to the menu as-is
                if (packet.action == 4) {
                    menu.rename(packet.index, packet.name);
                } else {
                    menu.apply(packet.action, packet.index);
                }
                // Pushes the menu's changed slots and data back to the client after the edit.
                sender.containerMenu.broadcastChanges();
            }
        });
    }
}
