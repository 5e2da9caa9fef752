// Stand-in for Minecraft's CartographyTableMenu: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Blocks;

public class CartographyTableMenu extends StationMenu {
    public CartographyTableMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public CartographyTableMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CARTOGRAPHY_TABLE, containerId, inventory, access, 2, Blocks.CARTOGRAPHY_TABLE);
    }
}
