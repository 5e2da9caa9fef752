/*
 * Client event hooks that tie DJ music playback to the game lifecycle: each client tick drives
 * DjMusicPlayer, opening a pause screen pauses all playback, and logging out shuts the player down
 * and clears pending house file transfers.
 */
package com.oblelix.client;

import com.oblelix.client.sound.DjMusicPlayer;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "oblelix", value = Dist.CLIENT)
public final class DjMusicClientEvents {
    private DjMusicClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        DjMusicPlayer.clientTick(Minecraft.getInstance());
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Only pause screens pause the music; closing a screen, where the new screen is null, or
        // opening any other screen leaves playback running.
        if (event.getNewScreen() != null && event.getNewScreen().isPauseScreen()) {
            DjMusicPlayer.pauseAll();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving a world shuts down all DJ playback and drops pending house exports so nothing
        // carries over to the next session.
        DjMusicPlayer.shutdown();
        MovingHouseFileClient.clearTransfers();
    }
}
