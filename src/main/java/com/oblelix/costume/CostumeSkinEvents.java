/*
 * Handles server-side events for costume skins. On login a player receives the skin list, the
 * villager presets, and then each skin's PNG data. Entities implementing `CostumeAppearance` have
 * their hitbox and eye height rescaled from their stored proportions.
 */
package com.oblelix.costume;

import com.oblelix.network.CostumeSkinDataPacket;
import com.oblelix.network.CostumeSkinListPacket;
import com.oblelix.network.VillagerCostumePresetListPacket;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "oblelix")
public final class CostumeSkinEvents {
    private CostumeSkinEvents() {}

    @SubscribeEvent
    public static void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void costumeDimensions(EntityEvent.Size event) {
        // Entities without parseable appearance data keep the size the event already holds.
        if (!(event.getEntity() instanceof CostumeAppearance appearance)) return;
        CostumeAppearance.Values values = CostumeAppearance.parse(
                appearance.obleLix$getCostumeAppearance());
        if (values == null) return;

        // Stored proportions are percentages, so 150 becomes a factor of 1.5.
        float head = values.head() / 100.0F;
        float torso = Math.max(values.body(), values.arms()) / 100.0F;
        float leg = values.legs() / 100.0F;
        // Width uses the broadest proportion, height a weighted average of
        // the vertical parts.
        float width = Math.max(head, Math.max(torso, leg));
        // With head 150 and the other parts at 100: width = 1.5, height = (15 + 12 + 12) / 34 ≈
        // 1.147, and eye = (9 + 12 + 12) / 30 = 1.1.
        float height = (10.0F * head + 12.0F * torso + 12.0F * leg) / 34.0F;
        // Eye height weights the head less than the overall height does.
        float eye = (6.0F * head + 12.0F * torso + 12.0F * leg) / 30.0F;

        EntityDimensions dimensions = event.getNewSize();
        // Eye height is computed from the unscaled size's eye height times the eye factor,
        // replacing whatever `scale` produced.
        event.setNewSize(dimensions.scale(width, height)
                .withEyeHeight(dimensions.eyeHeight() * eye));
    }

    public static void syncAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sync(player);
    }

    /**
     * The library is read once, so the list packet and the data packets that follow describe the
     * same entries.
     */
    public static void sync(ServerPlayer player) {
        List<CostumeSkinStorage.Entry> entries = CostumeSkinStorage.list(player.getServer());
        PacketDistributor.sendToPlayer(player, CostumeSkinListPacket.from(entries), new CustomPacketPayload[0]);
        PacketDistributor.sendToPlayer(player, new VillagerCostumePresetListPacket(
                VillagerCostumePresetStorage.list(player.getServer())), new CustomPacketPayload[0]);
        for (CostumeSkinStorage.Entry entry : entries) {
            PacketDistributor.sendToPlayer(player, new CostumeSkinDataPacket(entry.id(), entry.png()),
                    new CustomPacketPayload[0]);
        }
    }
}
