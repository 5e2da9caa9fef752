/*
 * Sends the personal player's priority flag and repeat mode from the server to the client. The
 * codec writes the flag as a boolean and the mode as a varint, then reads them back in the same
 * order. handle queues the values onto the main thread and applies them to the client music
 * player's personal settings.
 */
package com.oblelix.network;

import com.oblelix.client.sound.DjMusicPlayer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MusicPlayerStatePacket(boolean personalPriority, int repeatMode) implements CustomPacketPayload {
    public static final Type<MusicPlayerStatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "music_player_state"));
    public static final StreamCodec<FriendlyByteBuf, MusicPlayerStatePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeBoolean(packet.personalPriority);
                // The server's sendPriority only passes repeat modes 0, 1 or 2 here.
                buffer.writeVarInt(packet.repeatMode);
            },
            buffer -> new MusicPlayerStatePacket(buffer.readBoolean(), buffer.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(MusicPlayerStatePacket packet, IPayloadContext context) {
        // enqueueWork makes the settings change run on the main thread rather than the network
        // thread.
        context.enqueueWork(() -> DjMusicPlayer.setPersonalSettings(packet.personalPriority, packet.repeatMode));
    }
}
