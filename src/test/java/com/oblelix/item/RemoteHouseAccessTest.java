/*
 * Checks that a house linker holding a stored coordinate memory opens the materials menu of the
 * moving house it points to, on both server and client. The house must hold a box with a captured
 * structure and be in a GUI mode that makes shouldOpenMaterialsMenu true. Only then does
 * RemoteHouseAccess.open pick the materials menu. The client's menu must also refer to the same
 * house position.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.menu.MovingBoxMaterialsMenu;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;
import com.oblelix.util.MovingStructureData;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class RemoteHouseAccessTest {
    @Test
    void linkerOpensAMovingHouseMaterialsMenuOnTheSameHouseOnTheClient() {
        ServerPlayer player = TestWorld.player();
        BlockPos pos = TestWorld.freshPos();
        TestWorld.place(pos.offset(3, 0, 0), Blocks.STONE);
        ItemStack box = new ItemStack(ModItems.MOVING_BOX.get());
        // Captures a one-block stone structure three blocks east into the moving box.
        MovingBoxItem.storeStructure(box, MovingStructureData.capture(TestWorld.level(), pos.offset(3, 0, 0), pos.offset(3, 0, 0), pos.offset(3, 0, 0), Direction.SOUTH, true),
                TestWorld.level().registryAccess());
        MovingHouseBlockEntity house = TestWorld.place(pos, ModBlocks.MOVING_HOUSE.get());
        // The memory used on the house is read back from the main hand and saved into the linker.
        TestWorld.rightClick(pos, new ItemStack(ModItems.COORDINATE_MEMORY.get()));
        ItemStack linker = new ItemStack(ModItems.HOUSE_LINKER.get());
        HouseLinkerItem.saveStoredMemories(linker, List.of(player.getMainHandItem()));
        house.setItem(MovingHouseBlockEntity.CONTENT_SLOT, box);
        // With the box in its content slot, this mode makes shouldOpenMaterialsMenu true, as
        // asserted next.
        house.setGuiMode(2);
        assertTrue(house.shouldOpenMaterialsMenu());

        assertTrue(RemoteHouseAccess.open(player, linker, 0));
        assertInstanceOf(MovingBoxMaterialsMenu.class, player.containerMenu);
        MovingBoxMaterialsMenu client = assertInstanceOf(MovingBoxMaterialsMenu.class, Minecraft.getInstance().player.containerMenu);
        assertEquals(pos, client.getHouse().getBlockPos());
        // Closes the menu so it does not stay open on the player.
        player.closeContainer();
    }
}
