/*
 * Sends the player's villager-inventory preference to the server at login. On the client it also
 * cancels empty-main-hand clicks on living, awake villagers that have a profession other than
 * nitwit, as long as the preference is on and the player is not in secondary use.
 */
package com.oblelix.client;

import com.oblelix.config.ClientConfig;
import com.oblelix.network.VillagerScreenPreferencePacket;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "oblelix", value = Dist.CLIENT)
public final class VillagerPreferredScreenEvents {
    private VillagerPreferredScreenEvents() {
    }

    @SubscribeEvent
    public static void syncPreference(ClientPlayerNetworkEvent.LoggingIn event) {
        // This handler sends the config value only when logging in.
        PacketDistributor.sendToServer(new VillagerScreenPreferencePacket(ClientConfig.PREFER_VILLAGER_INVENTORY.get()));
    }

    @SubscribeEvent
    public static void openRememberedInventory(PlayerInteractEvent.EntityInteract event) {
        // Stops unless this is the client, the click is with the main hand, the hand is empty, the
        // preference is on and the target is a villager.
        if (!event.getLevel().isClientSide()
                || event.getHand() != InteractionHand.MAIN_HAND
                || !event.getEntity().getMainHandItem().isEmpty()
                || !ClientConfig.PREFER_VILLAGER_INVENTORY.get()
                || !(event.getTarget() instanceof Villager villager)) {
            return;
        }

        VillagerProfession profession = villager.getVillagerData().getProfession();
        // Jobless, nitwit, dead or sleeping villagers, and clicks in secondary use (sneaking),
        // keep the normal interaction.
        if (profession == VillagerProfession.NONE
                || profession == VillagerProfession.NITWIT
                || !villager.isAlive()
                || villager.isSleeping()
                || event.getEntity().isSecondaryUseActive()) {
            return;
        }

        // Consume the empty-handed click on the client side.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
