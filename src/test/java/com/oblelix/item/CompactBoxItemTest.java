package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class CompactBoxItemTest {
    @Test
    void boxPlacesItsStoredBlocksOneAtATime() {
        BlockPos ground = TestWorld.freshPos();
        TestWorld.place(ground, Blocks.STONE);
        ItemStack box = new ItemStack(ModItems.COMPACT_BOX.get());
        assertTrue(CompactBoxItem.registerOrInsert(box, new ItemStack(ModItems.HOPPER_HOUSE.get(), 3)));

        TestWorld.rightClick(ground, box);
        assertEquals(ModBlocks.HOPPER_HOUSE.get(), TestWorld.level().getBlockState(ground.above()).getBlock());
        ItemStack held = TestWorld.player().getMainHandItem();
        assertTrue(held.is(ModItems.COMPACT_BOX.get()));
        assertEquals(2L, CompactBoxItem.getStoredCount(held));
    }

    @Test
    void boxTakesOnlyMoreOfItsOwnStackableItem() {
        TestWorld.host();
        ItemStack box = new ItemStack(ModItems.COMPACT_BOX.get());
        assertFalse(CompactBoxItem.registerOrInsert(box, new ItemStack(Items.IRON_SWORD)));
        assertTrue(CompactBoxItem.registerOrInsert(box, new ItemStack(Items.COAL, 10)));
        assertFalse(CompactBoxItem.registerOrInsert(box, new ItemStack(Items.STICK, 10)));
        assertTrue(CompactBoxItem.registerOrInsert(box, new ItemStack(Items.COAL, 5)));
        assertEquals(15L, CompactBoxItem.getStoredCount(box));
    }
}
