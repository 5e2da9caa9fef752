// Stand-in for Minecraft's SmithingMenu: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Blocks;

public class SmithingMenu extends ItemCombinerMenu {
    public SmithingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public SmithingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.SMITHING, containerId, inventory, access, 3, Blocks.SMITHING_TABLE);
    }
}
