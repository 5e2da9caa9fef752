/*
 * Checks how WarehouseContents spreads items over the storage blocks inside a box. Coal is
 * inserted into a compact block that already holds coal rather than into the house's slots, and
 * collect reports one total per item. Each extract call hands out at most one stack, taking from
 * the compact block first, and reports what is still owed so that the caller can ask again.
 */
package com.oblelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.CompactBlockBlockEntity;
import com.oblelix.blockentity.HouseBlockEntity;
import com.oblelix.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class WarehouseContentsTest {
    @Test
    void compactBlocksGoFirstAndOneExtractionGivesAtMostAStack() {
        ServerLevel level = TestWorld.level();
        BlockPos pos = TestWorld.freshPos();
        HouseBlockEntity chest = TestWorld.place(pos, ModBlocks.OAK_HOUSE.get());
        CompactBlockBlockEntity compact = TestWorld.place(pos.offset(1, 0, 0), ModBlocks.COMPACT_BLOCK.get());
        compact.loadFromItem(new ItemStack(Items.COAL), 50);
        chest.setItem(0, new ItemStack(Items.COAL, 30));
        // Spans x from pos to pos+2, one block high and deep, so both the house at pos and the
        // compact block one east fall inside.
        AABB box = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 2, pos.getY() + 1, pos.getZ() + 1);

        ItemStack deposit = new ItemStack(Items.COAL, 20);
        WarehouseContents.insert(level, box, deposit, TestWorld.player());
        WarehouseContents.insert(level, box, new ItemStack(Items.STICK, 5), TestWorld.player());
        // The 20 coal joined the compact block's 50 rather than the chest's 30, making 70; the
        // sticks went to the chest's first free slot, 1.
        assertEquals(70L, compact.getStoredCount());
        assertEquals(5, chest.getItem(1).getCount());
        // Coal totals 70 in the block plus 30 in the chest, 100; sticks total 5.
        assertEquals(List.of(100L, 5L), WarehouseContents.collect(level, box).stream().map(WarehouseContents.ItemEntry::count).toList());

        // Asking for 100 gives one 64-coal stack, all taken from the compact block (70 - 64 = 6),
        // with 36 still owed.
        WarehouseContents.ExtractResult out = WarehouseContents.extract(level, box, new ItemStack(Items.COAL), 100, TestWorld.player());
        assertEquals(64, out.stack().getCount());
        assertEquals(36L, out.remaining());
        assertEquals(6L, compact.getStoredCount());
        // The caller asks again for the rest: the compact block's last 6, then the chest's 30.
        out = WarehouseContents.extract(level, box, new ItemStack(Items.COAL), out.remaining(), TestWorld.player());
        assertEquals(36, out.stack().getCount());
        assertEquals(0L, out.remaining());
        assertEquals(0, chest.getItem(0).getCount());
    }
}
