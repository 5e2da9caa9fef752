package com.oblelix.menu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.npc.Villager;

/**
 * Opens a villager's inventory menu for a player; the client menu reads the villager's entity id.
 */
public final class VillagerInventoryMenus {
    private VillagerInventoryMenus() {
    }

    public static void open(ServerPlayer player, Villager villager) {
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new VillagerInventoryMenu(containerId, inventory, villager),
                villager.getDisplayName()
        ), buffer -> buffer.writeVarInt(villager.getId()));
    }
}
