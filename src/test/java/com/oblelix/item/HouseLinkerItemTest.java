/*
 * Tests of the house linker, which holds coordinate memories and opens the houses they point at.
 * One test fills the linker through its menu with a shift-click. The other stores memories
 * directly, opens a house from 500 blocks away by packet, then replaces the house with stone and
 * expects a no-signal menu instead. Both tests check the client player's open menu as well as the
 * server's. memoryOf leaves the memory in the main hand, so it has to be moved elsewhere before
 * holdLinker puts the linker there.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.menu.HouseLinkerMenu;
import com.oblelix.menu.HouseLinkerNoSignalMenu;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.network.HouseLinkerRemoteOpenPacket;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class HouseLinkerItemTest {
    /** A coordinate memory recorded the way a player does: right-clicking the house with it. */
    private static ItemStack memoryOf(BlockPos house) {
        TestWorld.rightClick(house, new ItemStack(ModItems.COORDINATE_MEMORY.get()));
        return TestWorld.player().getMainHandItem();
    }

    private static void holdLinker(ItemStack linker) {
        ServerPlayer player = TestWorld.player();
        // Selecting hotbar slot 0 makes MAIN_HAND mean slot 0, a fixed place for the linker.
        player.getInventory().selected = 0;
        player.setItemInHand(InteractionHand.MAIN_HAND, linker);
    }

    @Test
    void useOpensTheLinkerMenuWhichStoresACoordinateMemory() {
        ServerPlayer player = TestWorld.player();
        BlockPos house = TestWorld.freshPos();
        TestWorld.place(house, ModBlocks.HOPPER_HOUSE.get());
        player.getInventory().setItem(9, memoryOf(house));
        holdLinker(new ItemStack(ModItems.HOUSE_LINKER.get()));
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        HouseLinkerMenu menu = assertInstanceOf(HouseLinkerMenu.class, player.containerMenu);
        assertInstanceOf(HouseLinkerMenu.class, Minecraft.getInstance().player.containerMenu);
        // A QUICK_MOVE click on menu slot 10 is a shift-click, and it must move the memory out of
        // inventory slot 9 into the linker, as the asserts below check.
        menu.clicked(10, 0, ClickType.QUICK_MOVE, player);
        player.closeContainer();
        assertTrue(player.getInventory().getItem(9).isEmpty());
        assertEquals(house, CoordinateMemoryItem.getTargetPos(HouseLinkerItem.getStoredMemories(player.getMainHandItem()).get(0)));
    }

    @Test
    void rememberedHouseOpensFromAfarUntilItIsGone() {
        ServerPlayer player = TestWorld.player();
        BlockPos house = TestWorld.freshPos();
        TestWorld.place(house, ModBlocks.HOPPER_HOUSE.get());
        ItemStack linker = new ItemStack(ModItems.HOUSE_LINKER.get());
        // Index 0 is left empty so the memory sits at index 1, the value sent in the packet and
        // expected back from getSelectedRemoteSlot.
        HouseLinkerItem.saveStoredMemories(linker, List.of(ItemStack.EMPTY, memoryOf(house)));
        holdLinker(linker);
        // The player is moved 500 blocks away on both axes, so only a remote open can reach the
        // house.
        player.setPos(house.getX() + 500, 64, house.getZ() + 500);

        PacketDistributor.sendToServer(new HouseLinkerRemoteOpenPacket(0, 1));
        assertTrue(assertInstanceOf(MachineHouseMenu.class, player.containerMenu).isRemoteHouseLinker());
        // The client menu reads the same position and remote flag from the extra data.
        assertTrue(assertInstanceOf(MachineHouseMenu.class, Minecraft.getInstance().player.containerMenu).isRemoteHouseLinker());
        assertEquals(1, HouseLinkerItem.getSelectedRemoteSlot(player.getMainHandItem()));
        player.closeContainer();

        // Replacing the house with stone leaves the stored memory pointing at a spot with no
        // house.
        TestWorld.level().setBlock(house, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        PacketDistributor.sendToServer(new HouseLinkerRemoteOpenPacket(0, 1));
        assertEquals("message.oblelix.house_linker.missing",
                assertInstanceOf(HouseLinkerNoSignalMenu.class, player.containerMenu).getMessageKey());
        player.closeContainer();
    }
}
