/*
 * Server-to-client packet carrying a structure id and its raw bytes for the building preview. The
 * client hands both to VanillaVillageHouseScreen if that is the open screen, and drops the packet
 * otherwise.
 */
package com.oblelix.network;

import com.oblelix.client.screen.VanillaVillageHouseScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VanillaVillageHousePreviewPacket(ResourceLocation structureId, byte[] structureBytes)
        implements CustomPacketPayload {
    public static final Type<VanillaVillageHousePreviewPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "vanilla_village_house_preview"));
    /**
     * Decode accepts at most 4 MiB (4 × 1024 × 1024 = 4,194,304 bytes) of structure data per
     * packet.
     */
    public static final StreamCodec<FriendlyByteBuf, VanillaVillageHousePreviewPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeResourceLocation(packet.structureId);
                buffer.writeByteArray(packet.structureBytes);
            },
            buffer -> new VanillaVillageHousePreviewPacket(buffer.readResourceLocation(),
                    buffer.readByteArray(4 * 1024 * 1024)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs on the client thread; the bytes are passed on as received, and decoding them is left to
     * the screen.
     */
    public static void handle(VanillaVillageHousePreviewPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen screen = Minecraft.getInstance().screen;
            if (screen instanceof VanillaVillageHouseScreen picker) {
                picker.updatePreview(packet.structureId, packet.structureBytes);
            }
        });
    }
}
