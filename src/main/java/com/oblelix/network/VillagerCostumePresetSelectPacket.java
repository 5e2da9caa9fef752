/*
 * Handles a client request to apply a saved villager costume preset in an open CostumeHouseMenu,
 * with a flag for crafting the maximum amount. The handler runs the same container checks as the
 * other costume packets, then only forwards to the menu's selectVillagerPreset. What happens with
 * the preset id and the flag is decided there.
 */
package com.oblelix.network;

import com.oblelix.menu.CostumeHouseMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VillagerCostumePresetSelectPacket(int containerId, String presetId, boolean craftMaximum) implements CustomPacketPayload {
    public static final Type<VillagerCostumePresetSelectPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "villager_costume_preset_select"));
    public static final StreamCodec<FriendlyByteBuf, VillagerCostumePresetSelectPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.containerId);
                // The order here must match the reader below: container id, then a preset id of at
                // most 24 characters, then the flag.
                buffer.writeUtf(packet.presetId, 24);
                buffer.writeBoolean(packet.craftMaximum);
            },
            buffer -> new VillagerCostumePresetSelectPacket(
                    buffer.readVarInt(),
                    buffer.readUtf(24),
                    buffer.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(VillagerCostumePresetSelectPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The three conditions short-circuit from left to right, so menu is bound only when
            // the player is a ServerPlayer whose open container id matches the packet.
            if (!(context.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof CostumeHouseMenu menu)) return;
            menu.selectVillagerPreset(player, packet.presetId, packet.craftMaximum);
        });
    }
}
