// Stand-in for Minecraft's MultiPlayerGameMode: only the members the mod calls, written from its callers. Container clicks run on the client menu and reach the server through the host's link.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ServerLink server;

    public MultiPlayerGameMode(Minecraft minecraft, ServerLink server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        server.clickMenuButton(containerId, buttonId);
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (containerId != menu.containerId) {
            return;
        }
        menu.clicked(slotId, mouseButton, clickType, player);
        server.clickSlot(containerId, slotId, mouseButton, clickType);
    }

    public void closeContainer(int containerId) {
        server.closeContainer(containerId);
    }

    /** What the host does on the server side for the client's container actions. */
    public interface ServerLink {
        void clickMenuButton(int containerId, int buttonId);

        void clickSlot(int containerId, int slotId, int mouseButton, ClickType clickType);

        void closeContainer(int containerId);
    }
}
