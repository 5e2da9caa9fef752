/*
 * Handles a client request to save a villager costume preset from a CostumeHouseMenu. After the
 * container id, the preset is encoded with the same write and read methods as
 * VillagerCostumePresetListPacket. On the server thread the handler checks the menu, stores the
 * preset, confirms on the action bar and resyncs presets through CostumeSkinEvents.syncAll. Any
 * exception is logged and reported to the player as a failed save.
 */
package com.oblelix.network;

import com.oblelix.ObleLixMod;
import com.oblelix.costume.CostumeSkinEvents;
import com.oblelix.costume.VillagerCostumePreset;
import com.oblelix.costume.VillagerCostumePresetStorage;
import com.oblelix.menu.CostumeHouseMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VillagerCostumePresetSavePacket(int containerId, VillagerCostumePreset preset) implements CustomPacketPayload {
    public static final Type<VillagerCostumePresetSavePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "villager_costume_preset_save"));
    public static final StreamCodec<FriendlyByteBuf, VillagerCostumePresetSavePacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeVarInt(p.containerId); VillagerCostumePresetListPacket.write(b, p.preset); },
            b -> new VillagerCostumePresetSavePacket(b.readVarInt(), VillagerCostumePresetListPacket.read(b)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(VillagerCostumePresetSavePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (player.containerMenu.containerId != packet.containerId || !(player.containerMenu instanceof CostumeHouseMenu)) return;

            try {
                // Saving comes first, so if it throws, neither the success message nor the resync
                // runs.
                VillagerCostumePresetStorage.save(player.getServer(), packet.preset);
                player.displayClientMessage(Component.translatable("message.oblelix.villager_costume.saved"), true);
                CostumeSkinEvents.syncAll(player.getServer());
            } catch (Exception exception) {
                ObleLixMod.LOGGER.warn("Could not save villager costume preset", exception);
                player.displayClientMessage(Component.translatable("message.oblelix.villager_costume.save_failed"), true);
            }
        });
    }
}
