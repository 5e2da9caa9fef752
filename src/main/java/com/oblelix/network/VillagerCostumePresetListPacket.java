/*
 * Sends the list of villager costume presets from server to client, where it is stored in the
 * client cache. encode and decode handle the whole list, while write and read handle a single
 * preset. write and read are package-visible because VillagerCostumePresetSavePacket reuses them.
 * Any change to field order or length limits in one of them must be mirrored in the other, and it
 * changes both packets.
 */
package com.oblelix.network;

import com.oblelix.client.VillagerCostumePresetClientCache;
import com.oblelix.costume.CostumeCustomization;
import com.oblelix.costume.CostumePart;
import com.oblelix.costume.VillagerCostumePreset;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VillagerCostumePresetListPacket(
        List<VillagerCostumePreset> presets) implements CustomPacketPayload {
    public static final Type<VillagerCostumePresetListPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "villager_costume_preset_list"));
    public static final StreamCodec<FriendlyByteBuf, VillagerCostumePresetListPacket> STREAM_CODEC = StreamCodec.of(VillagerCostumePresetListPacket::encode, VillagerCostumePresetListPacket::decode);

    private static void encode(FriendlyByteBuf buffer, VillagerCostumePresetListPacket packet) {
        // The count is capped at 256 on both sides: with 300 presets only the first 256 are
        // written. Decode applies the same cap, which also bounds the list allocation.
        int count = Math.min(256, packet.presets.size());
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) write(buffer, packet.presets.get(i));
    }

    private static VillagerCostumePresetListPacket decode(FriendlyByteBuf buffer) {
        int count = Math.min(buffer.readVarInt(), 256);
        List<VillagerCostumePreset> presets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) presets.add(read(buffer));
        // List.copyOf produces an unmodifiable list, so the cache gets a list that later code
        // cannot change.
        return new VillagerCostumePresetListPacket(List.copyOf(presets));
    }

    static void write(FriendlyByteBuf buffer, VillagerCostumePreset preset) {
        buffer.writeUtf(preset.id(), 24);
        buffer.writeUtf(preset.variantId(), 32);
        buffer.writeVarInt(preset.headSize());
        buffer.writeVarInt(preset.bodySize());
        buffer.writeVarInt(preset.armSize());
        buffer.writeVarInt(preset.legSize());
        // Colors use fixed four-byte writeInt instead of VarInt, because a negative packed color
        // would take five bytes as a VarInt.
        buffer.writeInt(preset.skinColor());
        buffer.writeInt(preset.noseColor());
        buffer.writeInt(preset.eyeColor());
        buffer.writeInt(preset.eyebrowColor());
        buffer.writeVarInt(preset.parts().size());
        for (String part : preset.parts()) buffer.writeUtf(part, 32);
        // The customization is sent as its serialized text, up to 8192 characters, and read
        // rebuilds it with CostumeCustomization.parse.
        buffer.writeUtf(preset.customization().serialize(), 8192);
    }

    static VillagerCostumePreset read(FriendlyByteBuf buffer) {
        String id = buffer.readUtf(24);
        String variant = buffer.readUtf(32);
        int head = buffer.readVarInt(), body = buffer.readVarInt(), arms = buffer.readVarInt(), legs = buffer.readVarInt();
        int skin = buffer.readInt(), nose = buffer.readInt(), eyes = buffer.readInt(), eyebrows = buffer.readInt();
        // The part count read from the buffer is bounded by the number of CostumePart constants.
        int partCount = Math.min(buffer.readVarInt(), CostumePart.values().length);
        List<String> parts = new ArrayList<>(partCount);
        for (int i = 0; i < partCount; i++) {
            parts.add(buffer.readUtf(32));
        }
        String customJson = buffer.readUtf(8192);
        return new VillagerCostumePreset(id, variant, head, body, arms, legs, skin, nose, eyes, eyebrows, parts,
                CostumeCustomization.parse(customJson));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(VillagerCostumePresetListPacket packet, IPayloadContext context) {
        // enqueueWork defers the cache update to the client main thread instead of the network
        // thread.
        context.enqueueWork(() -> VillagerCostumePresetClientCache.set(packet.presets));
    }
}
