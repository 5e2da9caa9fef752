// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; sent packets go to the host's handler.
package net.minecraft.server.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Set by the host to deliver vanilla packets to the client side; unset, packets are dropped. */
    public static BiConsumer<ServerPlayer, Packet<?>> packetHandler;

    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        if (packetHandler != null) packetHandler.accept(player, packet);
    }
}
