/*
 * Two menu checks. The house linker menu refuses a second copy of a workstation it already holds.
 * A hopper house menu opened while the client has no block entity for that house still syncs the
 * hopper-only flag after its toggle button is pressed.
 */
package com.oblelix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.HopperHouseBlockEntity;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class HouseLinkerAndHopperMenusTest {
    @Test
    void linkerKeepsOneEntryPerWorkstation() {
        ServerPlayer player = TestWorld.player();
        // The linker sits in hotbar slot 8, which the menu is told to use; the slot is cleared at
        // the end.
        player.getInventory().setItem(8, new ItemStack(ModItems.HOUSE_LINKER.get()));
        HouseLinkerMenu menu = new HouseLinkerMenu(0, player.getInventory(), 8);
        menu.getSlot(0).set(new ItemStack(Blocks.CRAFTING_TABLE));
        // Another crafting table is refused because slot 0 already holds one, while a loom is a
        // different workstation and fits.
        assertFalse(menu.getSlot(1).mayPlace(new ItemStack(Blocks.CRAFTING_TABLE)));
        assertTrue(menu.getSlot(1).mayPlace(new ItemStack(Blocks.LOOM)));
        player.getInventory().setItem(8, ItemStack.EMPTY);
    }

    @Test
    void hopperMenuWithoutClientBlockEntityStillSyncsTheHopperOnlyFlag() {
        BlockPos pos = TestWorld.freshPos();
        TestWorld.place(pos, ModBlocks.HOPPER_HOUSE.get());
        // As for a house whose chunk the client has not loaded (opened from afar).
        Minecraft.getInstance().level.removeBlockEntity(pos);
        // An empty-hand right-click opens the house menu on server and client.
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        MachineHouseMenu client = assertInstanceOf(MachineHouseMenu.class, Minecraft.getInstance().player.containerMenu);
        // The button press goes through the client game mode to the server; the synced data value
        // at index 2 must then read 1.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(client.containerId, HopperHouseBlockEntity.TOGGLE_HOPPER_ONLY_BUTTON);
        assertEquals(1, client.getData(2));
        // Closes the menu so it does not stay open.
        TestWorld.player().closeContainer();
    }
}
