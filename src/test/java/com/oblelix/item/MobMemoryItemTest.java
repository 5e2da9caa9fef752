/*
 * Checks that a mob memory records the first mob it is used on, together with that mob's age. The
 * memory must match only mobs of that type and age, and a sneaking use clears it. The chick is
 * never added to the level; it is only compared against the record.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class MobMemoryItemTest {
    @Test
    void recordsTheClickedMobWithItsAgeAndMatchesOnlyThat() {
        ServerLevel level = TestWorld.level();
        ServerPlayer player = TestWorld.player();
        Chicken adult = new Chicken(EntityType.CHICKEN, level);
        Chicken chick = new Chicken(EntityType.CHICKEN, level);
        // An age of -24000 makes this chicken a baby, so it differs from the adult only by age.
        chick.setAge(-24000);
        Sheep sheep = new Sheep(EntityType.SHEEP, level);
        level.addFreshEntity(adult);
        level.addFreshEntity(sheep);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MOB_MEMORY.get()));
        player.interactOn(adult, InteractionHand.MAIN_HAND);
        // An occupied memory keeps its first record.
        player.interactOn(sheep, InteractionHand.MAIN_HAND);
        ItemStack memory = player.getMainHandItem();
        assertEquals(ResourceLocation.withDefaultNamespace("chicken"), MobMemoryItem.getMobId(memory));
        assertTrue(MobMemoryItem.matches(memory, adult));
        assertFalse(MobMemoryItem.matches(memory, chick));
        assertFalse(MobMemoryItem.matches(memory, sheep));
        // The player, which is not a chicken, must not match either.
        assertFalse(MobMemoryItem.matches(memory, player));

        player.setShiftKeyDown(true);
        // The sneaking use is on the sheep, yet it clears the record instead of taking the sheep.
        player.interactOn(sheep, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        assertFalse(MobMemoryItem.hasMob(player.getMainHandItem()));
        // Both added entities are removed so they don't stay in the shared test level.
        adult.discard();
        sheep.discard();
    }
}
