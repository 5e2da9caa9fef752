/*
 * Subclasses of the vanilla workstation menus whose only change is that stillValid always returns
 * true. The menus therefore stay open at any distance and even when no matching block is at the
 * access position. Each constructor passes its ContainerLevelAccess straight to the vanilla
 * parent. The outer class only groups these subclasses.
 */
package com.oblelix.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;

public final class RemoteVanillaMenus {
    /**
     * Private so the holder class is never instantiated.
     */
    private RemoteVanillaMenus() {
    }

    public static class Crafting extends CraftingMenu {
        /**
         * The inherited crafting logic still runs through this access, for example when returning
         * grid items to the player on close.
         */
        public Crafting(int containerId, Inventory inventory, ContainerLevelAccess access) {
            super(containerId, inventory, access);
        }

        /**
         * Skips vanilla's check for a crafting table near the player.
         */
        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Stonecutter extends StonecutterMenu {
        public Stonecutter(int containerId, Inventory inventory, ContainerLevelAccess access) {
            super(containerId, inventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Cartography extends CartographyTableMenu {
        public Cartography(int containerId, Inventory inventory, ContainerLevelAccess access) {
            super(containerId, inventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Grindstone extends GrindstoneMenu {
        public Grindstone(int containerId, Inventory inventory, ContainerLevelAccess access) {
            super(containerId, inventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Smithing extends SmithingMenu {
        public Smithing(int containerId, Inventory inventory, ContainerLevelAccess access) {
            super(containerId, inventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Loom extends LoomMenu {
        public Loom(int containerId, Inventory inventory, ContainerLevelAccess access) {
            super(containerId, inventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    public static class Anvil extends AnvilMenu {
        public Anvil(int containerId, Inventory inventory, ContainerLevelAccess access) {
            super(containerId, inventory, access);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}
