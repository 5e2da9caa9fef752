/*
 * Carries the list of building packs and their buildings from server to client, and passes it to
 * whichever of the two house screens is open. Encode and decode both cap the pack count, the
 * building count per pack and the text lengths, so an oversized list is cut short rather than sent
 * whole. The decoded lists are made immutable with List.copyOf before they reach the screens.
 */
package com.oblelix.network;

import com.oblelix.client.screen.MovingHouseScreen;
import com.oblelix.client.screen.VanillaVillageHouseScreen;
import com.oblelix.util.VanillaVillageHouseData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VanillaVillageHouseListPacket(List<VanillaVillageHouseData.BuildingPack> packs)
        implements CustomPacketPayload {
    /**
     * At most this many packs are written, and at most MAX_BUILDINGS buildings per pack; entries
     * past either cap are left out without notice.
     */
    private static final int MAX_PACKS = 256;
    private static final int MAX_BUILDINGS = 4_096;
    private static final int MAX_TEXT = 256;
    public static final Type<VanillaVillageHouseListPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "vanilla_village_house_list"));
    public static final StreamCodec<FriendlyByteBuf, VanillaVillageHouseListPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(buffer, packet), buffer -> decode(buffer));

    private static void encode(FriendlyByteBuf buffer, VanillaVillageHouseListPacket packet) {
        // The count is clamped before it is written, so the written count matches the number of
        // entries that follow.
        int packCount = Math.min(packet.packs.size(), MAX_PACKS);
        buffer.writeVarInt(packCount);
        for (int packIndex = 0; packIndex < packCount; packIndex++) {
            VanillaVillageHouseData.BuildingPack pack = packet.packs.get(packIndex);
            buffer.writeResourceLocation(pack.id());
            buffer.writeUtf(pack.name(), MAX_TEXT);
            int buildingCount = Math.min(pack.buildings().size(), MAX_BUILDINGS);
            buffer.writeVarInt(buildingCount);
            for (int buildingIndex = 0; buildingIndex < buildingCount; buildingIndex++) {
                VanillaVillageHouseData.Building building = pack.buildings().get(buildingIndex);
                buffer.writeResourceLocation(building.id());
                buffer.writeUtf(building.title(), MAX_TEXT);
            }
        }
    }

    private static VanillaVillageHouseListPacket decode(FriendlyByteBuf buffer) {
        // Clamped to the same caps as encode, which also bounds the list capacity allocated from a
        // received count.
        int packCount = Math.min(buffer.readVarInt(), MAX_PACKS);
        List<VanillaVillageHouseData.BuildingPack> packs = new ArrayList<>(packCount);
        for (int packIndex = 0; packIndex < packCount; packIndex++) {
            ResourceLocation packId = buffer.readResourceLocation();
            String name = buffer.readUtf(MAX_TEXT);
            int buildingCount = Math.min(buffer.readVarInt(), MAX_BUILDINGS);
            List<VanillaVillageHouseData.Building> buildings = new ArrayList<>(buildingCount);
            for (int buildingIndex = 0; buildingIndex < buildingCount; buildingIndex++) {
                ResourceLocation id = buffer.readResourceLocation();
                String title = buffer.readUtf(MAX_TEXT);
                buildings.add(new VanillaVillageHouseData.Building(id, title));
            }
            // Each pack's building list is copied into an immutable list before the pack record is
            // built.
            packs.add(new VanillaVillageHouseData.BuildingPack(packId, name, List.copyOf(buildings)));
        }
        return new VanillaVillageHouseListPacket(List.copyOf(packs));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs on the client thread; if neither screen is open when the list arrives, the list is
     * dropped.
     */
    public static void handle(VanillaVillageHouseListPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen screen = Minecraft.getInstance().screen;
            if (screen instanceof VanillaVillageHouseScreen picker) {
                picker.updatePacks(packet.packs());
            } else if (screen instanceof MovingHouseScreen moving) {
                moving.updateDataPacks(packet.packs());
            }
        });
    }
}
