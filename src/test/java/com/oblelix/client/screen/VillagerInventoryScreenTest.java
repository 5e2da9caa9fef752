/*
 * Checks that a server player who has sent a screen preference of true gets the villager's
 * inventory screen when interacting with a farmer villager, and that clicking the trades button
 * there moves on to vanilla trading. The player is cleared and placed first and the villager is
 * spawned two blocks east. Only then are the packet sent and the interaction run, so the screen is
 * judged from a known starting state.
 */
package com.oblelix.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.oblelix.TestWorld;
import com.oblelix.network.VillagerScreenPreferencePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class VillagerInventoryScreenTest {
    @Test
    void tradesButtonSwitchesFromTheVillagersInventoryToItsTrades() {
        ServerPlayer player = TestWorld.player();
        BlockPos pos = TestWorld.freshPos();
        // Closing any open menu and emptying the main hand mean the interaction below starts with
        // no leftover container and no held item.
        player.closeContainer();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        Villager villager = EntityType.VILLAGER.create(TestWorld.level());
        villager.setVillagerData(new VillagerData(VillagerType.PLAINS, VillagerProfession.FARMER, 1));
        villager.moveTo(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        TestWorld.level().addFreshEntity(villager);
        // The preference packet goes out before the interaction, so the server already holds it
        // when it picks which screen to open.
        PacketDistributor.sendToServer(new VillagerScreenPreferencePacket(true));
        player.interactOn(villager, InteractionHand.MAIN_HAND);
        VillagerInventoryScreen screen = assertInstanceOf(VillagerInventoryScreen.class, Minecraft.getInstance().screen);
        // The client's menu holds the client's copy of this villager, so the trades button (top right) is shown.
        assertEquals(villager.getUUID(), screen.getMenu().getVillager().getUUID());
        // The click is placed from the screen's left and top edges, so it lands on the same spot
        // of the button at any window size; button 0 is the left mouse button.
        Minecraft.getInstance().mouseClicked(screen.getGuiLeft() + 254 + 9, screen.getGuiTop() + 4 + 9, 0);
        // The server must now hold a merchant menu, the villager must name this player as its
        // trader, and the client must show the vanilla merchant screen.
        assertInstanceOf(MerchantMenu.class, player.containerMenu);
        assertSame(player, villager.getTradingPlayer());
        assertInstanceOf(MerchantScreen.class, Minecraft.getInstance().screen);
    }
}
