/*
 * Registers costume definitions as datapack-loaded data and sends the loaded set to clients
 * whenever datapacks sync.
 */
package com.oblelix.costume.data;

import com.oblelix.network.CostumeDefinitionsPacket;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "oblelix")
public final class CostumeDataEvents {
    private CostumeDataEvents() {}

    /**
     * Adds the shared loader so every datapack reload rebuilds the definition map.
     */
    @SubscribeEvent
    public static void addReloadListener(final AddReloadListenerEvent event) {
        event.addListener(ServerCostumeDefinitions.INSTANCE);
    }

    /**
     * One packet is built from the current map and sent to each player the event covers.
     */
    @SubscribeEvent
    public static void syncDefinitions(final OnDatapackSyncEvent event) {
        final CostumeDefinitionsPacket packet = new CostumeDefinitionsPacket(
                ServerCostumeDefinitions.all());
        event.getRelevantPlayers().forEach(player -> PacketDistributor.sendToPlayer(player, packet));
    }
}
