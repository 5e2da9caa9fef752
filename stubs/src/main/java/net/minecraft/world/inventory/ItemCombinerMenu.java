// Stand-in for Minecraft's ItemCombinerMenu: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Block;

public abstract class ItemCombinerMenu extends StationMenu {
    protected ItemCombinerMenu(MenuType<?> type, int containerId, Inventory inventory, ContainerLevelAccess access,
                               int inputCount, Block block) {
        super(type, containerId, inventory, access, inputCount, block);
    }
}
