/*
 * Handles a client request to delete a saved villager costume preset while a CostumeHouseMenu is
 * open. On the server thread the handler matches the container id against the player's open menu
 * and removes the preset from server storage. If something was actually removed, it shows a
 * confirmation on the action bar and resyncs presets through CostumeSkinEvents.syncAll.
 */
package com.oblelix.network;

import com.oblelix.ObleLixMod;
import com.oblelix.costume.CostumeSkinEvents;
import com.oblelix.costume.VillagerCostumePresetStorage;
import com.oblelix.menu.CostumeHouseMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VillagerCostumePresetDeletePacket(int containerId, String presetId) implements CustomPacketPayload {
    public static final Type<VillagerCostumePresetDeletePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "villager_costume_preset_delete"));
    public static final StreamCodec<FriendlyByteBuf, VillagerCostumePresetDeletePacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeVarInt(p.containerId); b.writeUtf(p.presetId, 24); },
            b -> new VillagerCostumePresetDeletePacket(b.readVarInt(), b.readUtf(24)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(VillagerCostumePresetDeletePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (player.containerMenu.containerId != packet.containerId || !(player.containerMenu instanceof CostumeHouseMenu)) return;

            try {
                // When delete returns false, for example for an id that does not exist, there is
                // neither a message nor a resync.
                if (VillagerCostumePresetStorage.delete(player.getServer(), packet.presetId)) {
                    player.displayClientMessage(Component.translatable("message.oblelix.villager_costume.deleted"), true);
                    CostumeSkinEvents.syncAll(player.getServer());
                }
            } catch (Exception exception) {
                ObleLixMod.LOGGER.warn("Could not delete villager costume preset {}", packet.presetId, exception);
            }
        });
    }
}
