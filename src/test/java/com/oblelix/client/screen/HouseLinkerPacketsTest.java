package com.oblelix.client.screen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.menu.RemoteVanillaMenus;
import com.oblelix.network.HouseLinkerRemoteOpenPacket;
import com.oblelix.network.HouseLinkerSwitchModePacket;
import com.oblelix.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The packets the linker tabs above remote screens send (RemoteHouseTabs), and the server's answer for workstations. */
class HouseLinkerPacketsTest {
    private static final int LINKER_SLOT = 6;

    /** A linker in inventory slot 6 remembering a feeding house (memory 0) and a crafting table (memory 1). */
    private static void giveLinker(ServerPlayer player) {
        BlockPos house = TestWorld.freshPos();
        TestWorld.place(house, ModBlocks.FEEDING_HOUSE.get());
        player.getInventory().setItem(LINKER_SLOT, TestWorld.linker(house, new ItemStack(Blocks.CRAFTING_TABLE)));
    }

    @Test
    void workstationMemoryTabOpensItsMenuMarkedRemoteOnTheClient() {
        ServerPlayer player = TestWorld.player();
        giveLinker(player);
        PacketDistributor.sendToServer(new HouseLinkerRemoteOpenPacket(LINKER_SLOT, 1));
        assertInstanceOf(RemoteVanillaMenus.Crafting.class, player.containerMenu);
        // The server's RemoteVanillaMenuOpenPacket marks the client's twin menu as opened remotely,
        // so the tabs are drawn over it.
        AbstractContainerMenu clientMenu = Minecraft.getInstance().player.containerMenu;
        assertTrue(RemoteVanillaTabsEvents.isRemoteMenu(clientMenu));
        player.getInventory().setItem(LINKER_SLOT, ItemStack.EMPTY);
    }

    @Test
    void switchModeOpensTheLastUsedMemory() {
        ServerPlayer player = TestWorld.player();
        giveLinker(player);
        PacketDistributor.sendToServer(new HouseLinkerRemoteOpenPacket(LINKER_SLOT, 1));
        player.closeContainer();
        // Leaving the linker editor reopens the memory used last, not the first one.
        PacketDistributor.sendToServer(new HouseLinkerSwitchModePacket(LINKER_SLOT, false));
        assertInstanceOf(RemoteVanillaMenus.Crafting.class, player.containerMenu);
        player.closeContainer();
        player.getInventory().setItem(LINKER_SLOT, ItemStack.EMPTY);
    }
}
