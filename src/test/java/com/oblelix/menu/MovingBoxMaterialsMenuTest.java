/*
 * Walks through the moving box's materials menu. A captured structure of three stone and one
 * gravel is stored in a box, and using the box opens the materials menu on server and client.
 * Shift-clicking the player's stone moves in what the box needs, which still leaves it short of
 * gravel. Clicking a material slot while carrying material supply fills the rest and costs one
 * supply item.
 */
package com.oblelix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.registry.ModItems;
import com.oblelix.util.MovingStructureData;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class MovingBoxMaterialsMenuTest {
    @Test
    void shortBoxTakesMaterialsFromTheInventoryAndAMaterialSupplyFillsTheRest() {
        ServerPlayer player = TestWorld.player();
        BlockPos pos = TestWorld.freshPos();
        // Three stone in a row with gravel on top, all inside the captured region from pos to pos
        // plus (2, 1, 0).
        for (int x = 0; x < 3; x++) TestWorld.place(pos.offset(x, 0, 0), Blocks.STONE);
        TestWorld.place(pos.offset(0, 1, 0), Blocks.GRAVEL);
        ItemStack box = new ItemStack(ModItems.MOVING_BOX.get());
        MovingStructureData structure = MovingStructureData.capture(TestWorld.level(), pos, pos.offset(2, 1, 0), pos, Direction.SOUTH, true);
        assertTrue(MovingBoxItem.storeStructure(box, structure, TestWorld.level().registryAccess()));

        // With the inventory empty and the box in slot 0, the stone put in slot 9 is the only
        // material source.
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        player.setItemInHand(InteractionHand.MAIN_HAND, box);
        player.getInventory().setItem(9, new ItemStack(Blocks.STONE, 5));
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        MovingBoxMaterialsMenu menu = assertInstanceOf(MovingBoxMaterialsMenu.class, player.containerMenu);
        assertInstanceOf(MovingBoxMaterialsMenu.class, Minecraft.getInstance().player.containerMenu);
        // Most missing first: three stone, then one gravel.
        assertEquals(Blocks.STONE.asItem(), menu.getSlot(0).getItem().getItem());
        assertEquals(Blocks.GRAVEL.asItem(), menu.getSlot(1).getItem().getItem());

        // Shift-clicks the inventory stone in. The drop from five to two shows three were taken,
        // matching the three stone in the structure.
        menu.clicked(MovingBoxMaterialsMenu.MATERIAL_SLOT_COUNT, 0, ClickType.QUICK_MOVE, player);
        assertEquals(2, player.getInventory().getItem(9).getCount());
        // Gravel is still missing, so the box remains short.
        assertTrue(MovingBoxItem.isMaterialsInsufficient(player.getMainHandItem()));

        // Two supply items carried onto the first material slot; one is used and the shortage is
        // gone.
        menu.setCarried(new ItemStack(ModItems.MATERIAL_SUPPLY.get(), 2));
        menu.clicked(0, 0, ClickType.PICKUP, player);
        assertEquals(1, menu.getCarried().getCount());
        assertFalse(MovingBoxItem.isMaterialsInsufficient(player.getMainHandItem()));
        assertTrue(MovingBoxItem.hasBuildingMaterials(player.getMainHandItem()));
        // Closes the menu so it does not stay open.
        player.closeContainer();
    }
}
