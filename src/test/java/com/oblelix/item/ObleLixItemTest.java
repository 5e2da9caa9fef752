/*
 * Exercises the villager house item in a test world. Sneak-using the item on a villager packs that
 * villager into the held stack. Using the stack on a block then releases the villager, with its
 * trade experience kept. A second case checks that a stack already at capacity leaves the villager
 * in the world and keeps its resident count unchanged. Sneaking is switched on only around each
 * entity interaction, so the release click and later steps run unsneaked.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ObleLixData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class ObleLixItemTest {
    @Test
    void sneakClickPacksAVillagerAndUseOnGroundReleasesIt() {
        ServerLevel level = TestWorld.level();
        ServerPlayer player = TestWorld.player();
        BlockPos pos = TestWorld.freshPos();
        TestWorld.place(pos, Blocks.STONE);
        // Spawned away from the release spot, so the search box above the stone later finds only
        // the released villager.
        Villager villager = TestWorld.spawn(EntityType.VILLAGER, pos.getX() + 3.5, pos.getY() + 1, pos.getZ() + 0.5);
        // A distinctive experience value that the released villager must carry back out.
        villager.setVillagerXp(17);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VILLAGER_HOUSE.get()));
        player.setShiftKeyDown(true);
        player.interactOn(villager, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        assertTrue(villager.isRemoved());
        assertEquals(1, ObleLixData.getCount(player.getMainHandItem()));

        TestWorld.rightClick(pos, player.getMainHandItem());
        assertEquals(0, ObleLixData.getCount(player.getMainHandItem()));
        // Counts only live villagers in the one-block box just above the stone, which leaves out
        // the removed original.
        var released = level.getEntitiesOfClass(Villager.class, new AABB(pos.above()), v -> !v.isRemoved());
        assertEquals(1, released.size());
        assertEquals(17, released.get(0).getVillagerXp());
    }

    @Test
    void fullHouseRefusesAnotherVillager() {
        ServerPlayer player = TestWorld.player();
        // Built already full; the count assertion below shows it holds nine residents.
        ItemStack full = ObleLixData.createFilledHouseStack(1, TestWorld.villager());
        assertTrue(ObleLixData.isFull(full));
        Villager villager = new Villager(EntityType.VILLAGER, TestWorld.level());
        TestWorld.level().addFreshEntity(villager);
        player.setItemInHand(InteractionHand.MAIN_HAND, full);
        player.setShiftKeyDown(true);
        player.interactOn(villager, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        assertTrue(!villager.isRemoved());
        assertEquals(9, ObleLixData.getCount(player.getMainHandItem()));
        // Removes the refused villager so it does not stay behind in the level.
        villager.discard();
    }
}
