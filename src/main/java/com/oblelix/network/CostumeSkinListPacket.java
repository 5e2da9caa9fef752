/*
 * Sends the client the metadata for the stored skins: an id, a display name and head, body and leg
 * sizes for each one. from converts server storage entries into this list. encode and decode both
 * cap the count at CostumeSkinStorage.MAX_SKINS. The handler replaces the client cache's list on
 * the main thread.
 */
package com.oblelix.network;

import com.oblelix.client.CostumeSkinClientCache;
import com.oblelix.costume.CostumeSkinStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CostumeSkinListPacket(List<CostumeSkinClientCache.SkinInfo> skins) implements CustomPacketPayload {
    public static final Type<CostumeSkinListPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "costume_skin_list"));
    public static final StreamCodec<FriendlyByteBuf, CostumeSkinListPacket> STREAM_CODEC = StreamCodec.of(
            CostumeSkinListPacket::encode, CostumeSkinListPacket::decode);

    public static CostumeSkinListPacket from(List<CostumeSkinStorage.Entry> entries) {
        return new CostumeSkinListPacket(entries.stream()
                .map(e -> new CostumeSkinClientCache.SkinInfo(e.id(), e.name(),
                        e.settings().headSize(), e.settings().bodySize(), e.settings().legSize())).toList());
    }

    // At most 256 skins are sent in one list
    private static void encode(FriendlyByteBuf buf, CostumeSkinListPacket packet) {
        // The written count and the loop bound use the same minimum, so the reader always finds
        // exactly as many records as the count says; if the list is 10 longer than MAX_SKINS, its
        // last 10 entries are neither counted nor written.
        buf.writeVarInt(Math.min(CostumeSkinStorage.MAX_SKINS, packet.skins.size()));
        for (int i = 0; i < packet.skins.size() && i < CostumeSkinStorage.MAX_SKINS; i++) {
            CostumeSkinClientCache.SkinInfo skin = packet.skins.get(i);
            buf.writeUtf(skin.id(), 24);
            buf.writeUtf(skin.name(), 48);
            buf.writeVarInt(skin.headSize());
            buf.writeVarInt(skin.bodySize());
            buf.writeVarInt(skin.legSize());
        }
    }

    private static CostumeSkinListPacket decode(FriendlyByteBuf buf) {
        // Clamping a received count larger than MAX_SKINS reads only MAX_SKINS records and leaves
        // the remaining bytes unread; List.copyOf then gives the cache an unmodifiable list.
        int count = Math.min(buf.readVarInt(), CostumeSkinStorage.MAX_SKINS);
        List<CostumeSkinClientCache.SkinInfo> skins = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            skins.add(new CostumeSkinClientCache.SkinInfo(buf.readUtf(24), buf.readUtf(48),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        }
        return new CostumeSkinListPacket(List.copyOf(skins));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CostumeSkinListPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> CostumeSkinClientCache.setList(packet.skins));
    }
}
