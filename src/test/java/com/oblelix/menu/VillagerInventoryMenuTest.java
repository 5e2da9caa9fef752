/*
 * Checks the villager inventory menu. Shift-clicking from the player sends bread to the food slot,
 * the costume to the costume slot and other items into the villager's own inventory.
 * Shift-clicking back empties it again, and the menu stops being valid once the villager is out of
 * reach.
 */
package com.oblelix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class VillagerInventoryMenuTest {
    @Test
    void shiftClicksSortCostumeFoodAndOtherItemsIntoTheVillager() {
        ServerPlayer player = TestWorld.player();
        BlockPos pos = TestWorld.freshPos();
        // Player and villager stand two blocks apart, close enough for the menu to stay valid.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        Villager villager = TestWorld.spawn(EntityType.VILLAGER, pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        player.getInventory().clearContent();
        player.getInventory().setItem(9, new ItemStack(Items.BREAD, 5));
        player.getInventory().setItem(10, new ItemStack(Items.STICK, 3));
        player.getInventory().setItem(11, new ItemStack(ModItems.COSTUME.get()));

        VillagerInventoryMenus.open(player, villager);
        VillagerInventoryMenu menu = assertInstanceOf(VillagerInventoryMenu.class, player.containerMenu);
        // SLOT_COUNT is the first player-inventory slot in the menu. With the inventory cleared
        // and items only in slots 9 to 11, the three clicks hit the bread, the sticks and the
        // costume.
        int first = VillagerInventoryMenu.SLOT_COUNT;
        menu.clicked(first, 0, ClickType.QUICK_MOVE, player);
        menu.clicked(first + 1, 0, ClickType.QUICK_MOVE, player);
        menu.clicked(first + 2, 0, ClickType.QUICK_MOVE, player);
        assertEquals(5, menu.getSlot(VillagerInventoryMenu.FOOD_SLOT).getItem().getCount());
        assertTrue(menu.getSlot(VillagerInventoryMenu.COSTUME_SLOT).getItem().is(ModItems.COSTUME.get()));
        // The three sticks went into the villager's first inventory slot.
        assertEquals(3, villager.getInventory().getItem(0).getCount());

        // Out again to the player, and the menu closes once the villager is too far.
        menu.clicked(VillagerInventoryMenu.VILLAGER_SLOT_START, 0, ClickType.QUICK_MOVE, player);
        assertTrue(villager.getInventory().getItem(0).isEmpty());
        // Moved twenty blocks away, beyond the menu's reach.
        villager.setPos(pos.getX() + 20.5, pos.getY(), pos.getZ() + 0.5);
        assertTrue(!menu.stillValid(player));
        player.closeContainer();
        // Removes the villager from the level.
        villager.discard();
    }
}
