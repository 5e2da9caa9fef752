/*
 * Checks on the server that a VillagerInventorySwitchPacket opens a VillagerInventoryMenu only for
 * a villager who is not a nitwit, who stands within reach, and only while the player has no other
 * menu open. Each case uses villagerBeside to place a villager next to the shared test player,
 * sends the packet and reads player.containerMenu straight after. These assertions therefore rely
 * on the packet being handled before sendToServer returns. The cases run in order: the last one
 * needs the menu that the third one opened.
 */
package com.oblelix.network;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.oblelix.TestWorld;
import com.oblelix.menu.VillagerInventoryMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class VillagerScreenPacketsTest {
    /** The player stands at a fresh spot with nothing open and an empty hand; the villager stands `distance` blocks east. */
    private static Villager villagerBeside(VillagerProfession profession, double distance) {
        ServerPlayer player = TestWorld.player();
        BlockPos pos = TestWorld.freshPos();
        // Closing whatever an earlier test left open puts containerMenu back to inventoryMenu,
        // which the refusal asserts compare against.
        player.closeContainer();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The player stands at the block centre and the villager gets the same +0.5 plus distance
        // on x, so the gap along x is exactly distance: 2 or 8.5 below.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        Villager villager = EntityType.VILLAGER.create(TestWorld.level());
        villager.setVillagerData(new VillagerData(VillagerType.PLAINS, profession, 1));
        villager.moveTo(pos.getX() + 0.5 + distance, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        // create only builds the entity; it joins the level here.
        TestWorld.level().addFreshEntity(villager);
        return villager;
    }

    @Test
    void switchIsRefusedForNitwitsFarVillagersAndWhileAnotherMenuIsOpen() {
        ServerPlayer player = TestWorld.player();
        // A nitwit two blocks away is as close as the accepted farmer, so only its profession
        // differs.
        Villager nitwit = villagerBeside(VillagerProfession.NITWIT, 2);
        PacketDistributor.sendToServer(new VillagerInventorySwitchPacket(true, nitwit.getId()));
        assertSame(player.inventoryMenu, player.containerMenu);
        // This farmer differs from the accepted case only by standing 8.5 blocks away.
        Villager far = villagerBeside(VillagerProfession.FARMER, 8.5);
        PacketDistributor.sendToServer(new VillagerInventorySwitchPacket(true, far.getId()));
        assertSame(player.inventoryMenu, player.containerMenu);
        Villager near = villagerBeside(VillagerProfession.FARMER, 2);
        PacketDistributor.sendToServer(new VillagerInventorySwitchPacket(true, near.getId()));
        VillagerInventoryMenu open = assertInstanceOf(VillagerInventoryMenu.class, player.containerMenu);
        // Another villager's id while a menu is open is not followed.
        Villager other = EntityType.VILLAGER.create(TestWorld.level());
        other.setVillagerData(new VillagerData(VillagerType.PLAINS, VillagerProfession.FARMER, 1));
        // One block south of the near villager, about 2.24 blocks from the player (2 east, 1
        // south), so distance is not what refuses it.
        other.moveTo(near.getX(), near.getY(), near.getZ() + 1, 0.0F, 0.0F);
        TestWorld.level().addFreshEntity(other);
        PacketDistributor.sendToServer(new VillagerInventorySwitchPacket(true, other.getId()));
        assertSame(open, player.containerMenu);
    }
}
