/*
 * Carries one costume skin's PNG bytes under its id to the client, whose handler passes them to
 * the client-side skin cache on the main thread.
 */
package com.oblelix.network;

import com.oblelix.client.CostumeSkinClientCache;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CostumeSkinDataPacket(String id, byte[] png) implements CustomPacketPayload {
    public static final Type<CostumeSkinDataPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "costume_skin_data"));
    public static final StreamCodec<FriendlyByteBuf, CostumeSkinDataPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeUtf(packet.id, 24);
                buf.writeByteArray(packet.png);
            },
            buf -> new CostumeSkinDataPacket(buf.readUtf(24), buf.readByteArray(64 * 1024)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CostumeSkinDataPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> CostumeSkinClientCache.accept(packet.id, packet.png));
    }
}
