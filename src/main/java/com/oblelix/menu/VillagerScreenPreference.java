package com.oblelix.menu;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Whether right-clicking an employed villager opens its inventory instead of trading, per player.
 * The client sends its saved choice when it joins (VillagerScreenPreferencePacket) and again each
 * time the player switches screens, so the server keeps it in memory only.
 */
public final class VillagerScreenPreference {
    private static final Set<UUID> PREFERS_INVENTORY = ConcurrentHashMap.newKeySet();

    private VillagerScreenPreference() {
    }

    public static boolean prefersInventory(ServerPlayer player) {
        return PREFERS_INVENTORY.contains(player.getUUID());
    }

    public static void setPrefersInventory(ServerPlayer player, boolean prefersInventory) {
        if (prefersInventory) {
            PREFERS_INVENTORY.add(player.getUUID());
        } else {
            PREFERS_INVENTORY.remove(player.getUUID());
        }
    }
}
