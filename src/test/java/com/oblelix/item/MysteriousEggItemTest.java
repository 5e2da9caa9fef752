/*
 * Throws mysterious eggs at a villager three blocks ahead until one throw turns it into a spawn
 * egg. Every round checks that exactly one egg flies, that it is gone after five ticks, and that a
 * villager not captured lost 5 health. Each round spawns a new villager and discards one that
 * survives, so the capture check sees only this round's drop.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.entity.MysteriousEggEntity;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class MysteriousEggItemTest {
    @Test
    void thrownEggHurtsTheCreatureItHitsAndSometimesTurnsItIntoItsSpawnEgg() {
        ServerLevel level = TestWorld.level();
        ServerPlayer player = TestWorld.player();
        BlockPos pos = TestWorld.freshPos();
        AABB area = new AABB(pos).inflate(8);
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Yaw and pitch 0 aim the throw level toward +Z, where the villager stands at z + 3.5.
        player.setYRot(0);
        player.setXRot(0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MYSTERIOUS_EGG.get(), 64));
        boolean captured = false;
        // A hit captures one time in four: 40 throws all missing the roll has odds of 1 in 100,000.
        for (int i = 0; i < 40 && !captured; i++) {
            Villager villager = TestWorld.spawn(EntityType.VILLAGER, pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
            player.gameMode.useItem(InteractionHand.MAIN_HAND);
            assertEquals(1, level.getEntitiesOfClass(MysteriousEggEntity.class, area, e -> true).size());
            TestWorld.host().tick(5);
            assertTrue(level.getEntitiesOfClass(MysteriousEggEntity.class, area, e -> true).isEmpty());
            captured = !level.getEntitiesOfClass(ItemEntity.class, area, e -> e.getItem().is(Items.VILLAGER_SPAWN_EGG)).isEmpty();
            // A capture removes the villager and a miss leaves it, so removal must agree with
            // whether a spawn egg dropped.
            assertEquals(captured, villager.isRemoved());
            if (!captured) {
                assertEquals(villager.getMaxHealth() - 5, villager.getHealth());
                villager.discard();
            }
            // The stack starts at 64 and loses one per throw, so after round i, 63 - i remain.
            assertEquals(63 - i, player.getMainHandItem().getCount());
        }
        assertTrue(captured);
    }
}
