/*
 * Checks the menu that opens when a held house is sneak-used. Residents move between the house and
 * the player's inventory by shift-click. A full house, locked resident slots and the hotbar slot
 * holding the house all refuse changes. The open helper first clears the inventory and places the
 * house in hotbar slot 0, so the menu slot numbers for the player's inventory are predictable.
 */
package com.oblelix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ObleLixData;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ObleLixMenuTest {

    /**
     * Empties the inventory and selects hotbar slot 0 so the house sits in a known slot. Sneaking
     * is turned off again after the use.
     */
    private static ObleLixMenu open(ItemStack house) {
        ServerPlayer player = TestWorld.player();
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        player.setItemInHand(InteractionHand.MAIN_HAND, house);
        player.setShiftKeyDown(true);
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        return assertInstanceOf(ObleLixMenu.class, player.containerMenu);
    }

    @Test
    void residentsMoveBetweenHeldHouseAndInventory() {
        ServerPlayer player = TestWorld.player();
        ItemStack house = ObleLixData.createHouseStack(1);
        ObleLixData.addResident(house, TestWorld.villager());
        ObleLixMenu menu = open(house);
        // The client's copy of the menu also sees the house stack.
        assertFalse(assertInstanceOf(ObleLixMenu.class, Minecraft.getInstance().player.containerMenu).getHouseStack().isEmpty());
        // Slot 0 holds the one resident; shift-clicking it out leaves the house empty.
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        assertEquals(0, ObleLixData.getCount(player.getMainHandItem()));
        // Out to the inventory from its end: the last hotbar slot, menu slot 62.
        assertTrue(player.getInventory().getItem(8).is(ModItems.PACKED_VILLAGER.get()));

        // Back in: the first free resident slot takes it.
        menu.clicked(62, 0, ClickType.QUICK_MOVE, player);
        assertEquals(1, ObleLixData.getCount(player.getMainHandItem()));
        player.closeContainer();
    }

    @Test
    void fullHouseAndLockedSlotsRefuseResidents() {
        ServerPlayer player = TestWorld.player();
        ObleLixMenu menu = open(ObleLixData.createFilledHouseStack(1, TestWorld.villager()));
        player.getInventory().setItem(9, TestWorld.villager());
        // Hotbar slots 0 to 8 are menu slots 54 to 62, so menu slot 27 is inventory slot 9. The
        // resident stays there because the house is full.
        menu.clicked(27, 0, ClickType.QUICK_MOVE, player);
        assertEquals(1, player.getInventory().getItem(9).getCount());
        assertTrue(!menu.getSlot(9).mayPlace(TestWorld.villager()));
        // The hotbar slot holding the house is locked.
        assertTrue(!menu.getSlot(54).mayPickup(player));
        // Closes the menu so it does not stay open.
        player.closeContainer();
    }
}
