/*
 * Tests of the compact box, which holds one kind of item as a long count. registerOrInsert fills
 * the box, getStoredCount and getStoredItem read it, and using it on a block places one stored
 * block. The cases cover placing, which items the box accepts, keeping the stored item's
 * enchantments, and a crossbow that loads a held firework without touching arrows in the box. The
 * box sits in the hand or in inventory slot 9, and each check reads it from there after the
 * action.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModEnchantments;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import org.junit.jupiter.api.Test;

class CompactBoxItemTest {
    @Test
    void boxPlacesItsStoredBlocksOneAtATime() {
        BlockPos ground = TestWorld.freshPos();
        TestWorld.place(ground, Blocks.STONE);
        ItemStack box = new ItemStack(ModItems.COMPACT_BOX.get());
        // The first insert into an empty box registers the item kind; three hopper house items go
        // in.
        assertTrue(CompactBoxItem.registerOrInsert(box, new ItemStack(ModItems.HOPPER_HOUSE.get(), 3)));

        TestWorld.rightClick(ground, box);
        assertEquals(ModBlocks.HOPPER_HOUSE.get(), TestWorld.level().getBlockState(ground.above()).getBlock());
        ItemStack held = TestWorld.player().getMainHandItem();
        assertTrue(held.is(ModItems.COMPACT_BOX.get()));
        // Three stored minus the one placed leaves 2.
        assertEquals(2L, CompactBoxItem.getStoredCount(held));
    }

    @Test
    void boxTakesOnlyMoreOfItsOwnStackableItem() {
        TestWorld.host();
        ItemStack box = new ItemStack(ModItems.COMPACT_BOX.get());
        // A sword, which doesn't stack, is refused even by an empty box.
        assertFalse(CompactBoxItem.registerOrInsert(box, new ItemStack(Items.IRON_SWORD)));
        assertTrue(CompactBoxItem.registerOrInsert(box, new ItemStack(Items.COAL, 10)));
        // Once coal is registered, sticks are refused, while the later 5 coal add to the first 10
        // for a total of 15.
        assertFalse(CompactBoxItem.registerOrInsert(box, new ItemStack(Items.STICK, 10)));
        assertTrue(CompactBoxItem.registerOrInsert(box, new ItemStack(Items.COAL, 5)));
        assertEquals(15L, CompactBoxItem.getStoredCount(box));
    }

    @Test
    void boxKeepsTheEnchantmentsOfItsStoredItem() {
        ItemStack sticks = new ItemStack(Items.STICK, 10);
        sticks.enchant(ModEnchantments.holder(TestWorld.level().registryAccess(), ModEnchantments.MAGNET), 1);
        ItemStack box = new ItemStack(ModItems.COMPACT_BOX.get());
        // A copy is inserted, so the original sticks stay as they are for the comparison below.
        assertTrue(CompactBoxItem.registerOrInsert(box, sticks.copy()));
        // isSameItemSameComponents compares item and components, enchantments included, and
        // ignores count.
        assertTrue(ItemStack.isSameItemSameComponents(sticks, CompactBoxItem.getStoredItem(box)));
    }

    @Test
    void crossbowLoadingAHeldFireworkTakesNoArrowFromTheBox() {
        ServerPlayer player = TestWorld.player();
        player.getInventory().clearContent();
        ItemStack box = new ItemStack(ModItems.COMPACT_BOX.get());
        assertTrue(CompactBoxItem.registerOrInsert(box, new ItemStack(Items.ARROW, 10)));
        // Slot 9 is the first inventory slot outside the hotbar.
        player.getInventory().setItem(9, box);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.FIREWORK_ROCKET));
        ItemStack crossbow = new ItemStack(Items.CROSSBOW);
        player.setItemInHand(InteractionHand.MAIN_HAND, crossbow);

        // Released after the full charge (no ticks left): the crossbow loads the firework.
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(player, crossbow, 0));
        // All 10 arrows must still be in the box.
        assertEquals(10L, CompactBoxItem.getStoredCount(player.getInventory().getItem(9)));
        // The inventory is cleared so the box and rocket don't carry over into other tests.
        player.getInventory().clearContent();
    }
}
