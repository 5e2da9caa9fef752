/*
 * Server-to-client sync of costume definitions keyed by id, each sent as JSON text. Encoding
 * writes at most 512 entries in the map's iteration order. Decoding parses each JSON back with
 * CostumeDefinition.parse and logs and skips entries that fail. The handler then replaces the
 * client's definitions with the result on the main thread.
 */
package com.oblelix.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblelix.ObleLixMod;
import com.oblelix.client.costume.ClientCostumeDefinitions;
import com.oblelix.costume.data.CostumeDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CostumeDefinitionsPacket(Map<ResourceLocation, CostumeDefinition> definitions)
        implements CustomPacketPayload {
    /**
     * Caps the entry count on both sides; entries past 512 are not written.
     */
    private static final int MAX_DEFINITIONS = 512;
    /**
     * Maximum length of each JSON string; writeUtf throws when a definition's JSON is longer.
     */
    private static final int MAX_JSON_LENGTH = 65_535;

    public static final Type<CostumeDefinitionsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "costume_definitions"));

    public static final StreamCodec<FriendlyByteBuf, CostumeDefinitionsPacket> STREAM_CODEC =
            StreamCodec.of(CostumeDefinitionsPacket::encode, CostumeDefinitionsPacket::decode);

    public CostumeDefinitionsPacket {
        // Null becomes an empty map, and Map.copyOf gives the packet an unmodifiable map.
        definitions = definitions == null ? Map.of() : Map.copyOf(definitions);
    }

    private static void encode(FriendlyByteBuf buffer, CostumeDefinitionsPacket packet) {
        int count = Math.min(MAX_DEFINITIONS, packet.definitions.size());
        buffer.writeVarInt(count);
        int written = 0;
        for (Map.Entry<ResourceLocation, CostumeDefinition> entry : packet.definitions.entrySet()) {
            // The loop stops once the header count is reached, so header and body agree. For
            // example, with 600 entries the header says 512 and the loop breaks on the 513th.
            if (written++ >= count) {
                break;
            }
            buffer.writeResourceLocation(entry.getKey());
            buffer.writeUtf(entry.getValue().toJson().toString(), MAX_JSON_LENGTH);
        }
    }

    private static CostumeDefinitionsPacket decode(FriendlyByteBuf buffer) {
        // A negative count reads as zero, and anything above 512 is clamped.
        int count = Math.min(Math.max(0, buffer.readVarInt()), MAX_DEFINITIONS);
        LinkedHashMap<ResourceLocation, CostumeDefinition> definitions = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            ResourceLocation id = buffer.readResourceLocation();
            // The JSON string is read before parsing, so a malformed definition is skipped without
            // misaligning the entries after it.
            try {
                JsonObject json = JsonParser.parseString(buffer.readUtf(MAX_JSON_LENGTH)).getAsJsonObject();
                definitions.put(id, CostumeDefinition.parse(id, json));
            } catch (RuntimeException exception) {
                ObleLixMod.LOGGER.warn("Ignoring invalid synced costume definition {}", id, exception);
            }
        }
        return new CostumeDefinitionsPacket(definitions);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CostumeDefinitionsPacket packet, IPayloadContext context) {
        // Replaces the client's whole definition set with the received one.
        context.enqueueWork(() -> ClientCostumeDefinitions.set(packet.definitions));
    }
}
