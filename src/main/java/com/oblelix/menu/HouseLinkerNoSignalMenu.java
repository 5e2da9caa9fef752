package com.oblelix.menu;

import com.oblelix.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Shown when a house linker cannot reach its target. It has no slots; it only carries the
 * translation key of the reason (e.g. message.oblelix.house_linker.unloaded) to the screen, which
 * keeps the linker's tabs so another memory can be tried.
 */
public class HouseLinkerNoSignalMenu extends AbstractContainerMenu {
    private static final int MAX_KEY_LENGTH = 256;

    private final String messageKey;

    /**
     * Client side: the buffer holds the message key.
     */
    public HouseLinkerNoSignalMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.readUtf(MAX_KEY_LENGTH));
    }

    public HouseLinkerNoSignalMenu(int containerId, Inventory inventory, String messageKey) {
        super(ModMenus.HOUSE_LINKER_NO_SIGNAL.get(), containerId);
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
