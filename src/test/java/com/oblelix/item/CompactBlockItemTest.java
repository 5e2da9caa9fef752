/*
 * Follows a compact block's data through a round trip. Values set on the item are placed into the
 * world by right-clicking the stone below and read back from the block entity. The block is then
 * broken, and the single dropped item is checked for the same contents. Counts are longs, and 1000
 * is well above a normal stack of 64.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.CompactBlockBlockEntity;
import com.oblelix.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CompactBlockItemTest {
    @Test
    void contentsAndSettingsTravelFromItemToBlockAndBack() {
        ServerLevel level = TestWorld.level();
        BlockPos ground = TestWorld.freshPos();
        TestWorld.place(ground, Blocks.STONE);
        ItemStack item = new ItemStack(ModItems.COMPACT_BLOCK.get());
        CompactBlockItem.setStorage(item, new ItemStack(Items.COAL), 1000L);
        CompactBlockItem.setLocked(item, true);
        CompactBlockItem.setMaxCount(item, 500L);

        TestWorld.rightClick(ground, item);
        // Right-clicking the top face of ground places the block one above it.
        CompactBlockBlockEntity block = (CompactBlockBlockEntity) level.getBlockEntity(ground.above());
        assertEquals(Items.COAL, block.getStoredItem().getItem());
        assertEquals(1000L, block.getStoredCount());
        assertTrue(block.isLocked());
        assertEquals(500L, block.getMaxCount());

        TestWorld.player().gameMode.destroyBlock(ground.above());
        // Drops are searched within one block around the broken spot and filtered to compact block
        // items, so other loose items nearby don't count.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(ground.above()).inflate(1), e -> e.getItem().is(ModItems.COMPACT_BLOCK.get()));
        assertEquals(1, drops.size());
        ItemStack dropped = drops.get(0).getItem();
        assertEquals(1000L, CompactBlockItem.getStoredCount(dropped));
        assertEquals(Items.COAL, CompactBlockItem.getStoredItem(dropped).getItem());
        assertTrue(CompactBlockItem.isLocked(dropped));
        // The drop is discarded so later tests that search nearby don't find it.
        drops.get(0).discard();
    }
}
