/*
 * Forwards a delete-status packet to the open house screen, but only when that screen's menu has
 * the packet's container id. A packet for a closed or different menu is dropped without effect.
 */
package com.oblelix.client;

import com.oblelix.client.screen.WorldHouseScreen;
import com.oblelix.menu.WorldHouseMenu;
import com.oblelix.network.WorldHouseDeleteStatusPacket;

import net.minecraft.client.Minecraft;

public final class WorldHouseDeleteStatusClientHandler {
    private WorldHouseDeleteStatusClientHandler() {
    }

    public static void handle(WorldHouseDeleteStatusPacket packet) {
        // Matching the container id keeps a reply to an earlier menu from changing the counts
        // shown in a newer one.
        if (Minecraft.getInstance().screen instanceof WorldHouseScreen screen
                && ((WorldHouseMenu) screen.getMenu()).containerId == packet.containerId()) {
            screen.updateDeleteStatus(
                    packet.remainingPresses(),
                    packet.completeDelete(),
                    packet.blocked()
            );
        }
    }
}
