/*
 * Server-to-client payload reporting the result of a world house delete request: the menu's
 * container id, how many presses remain, whether deletion finished, and whether it was blocked.
 * The codec writes the two ints as VarInts and then the two flags, and the reader must keep that
 * order. handle queues the client handler on the main thread instead of running it on the network
 * thread.
 */
package com.oblelix.network;

import com.oblelix.client.WorldHouseDeleteStatusClientHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WorldHouseDeleteStatusPacket(int containerId, int remainingPresses,
        boolean completeDelete, boolean blocked) implements CustomPacketPayload {
    public static final Type<WorldHouseDeleteStatusPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_delete_status"));
    public static final StreamCodec<FriendlyByteBuf, WorldHouseDeleteStatusPacket> STREAM_CODEC = StreamCodec.of(
        (buffer, p) -> { buffer.writeVarInt(p.containerId); buffer.writeVarInt(p.remainingPresses); buffer.writeBoolean(p.completeDelete); buffer.writeBoolean(p.blocked); },
        buffer -> new WorldHouseDeleteStatusPacket(buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(WorldHouseDeleteStatusPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> WorldHouseDeleteStatusClientHandler.handle(p));
    }
}
