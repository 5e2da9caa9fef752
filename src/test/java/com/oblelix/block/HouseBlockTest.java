/*
 * Exercises the painted house block in the running test world through the TestWorld helpers. It
 * covers repainting and camouflaging with house paint held in the off hand, and what spills or
 * drops when the block is removed or broken. It also checks the paint a placed house item carries,
 * and that the coordinate memory item records the house position instead of opening it. Each test
 * works at its own position taken from TestWorld.freshPos, and acts through the shared TestWorld
 * player.
 */
package com.oblelix.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.HouseBlockEntity;
import com.oblelix.item.CoordinateMemoryItem;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The painted house's paint, camouflage, coordinate memory and contents on removal, and its own drop. */
class HouseBlockTest {
    @Test
    void paintAndCamouflageKeepTheChestWhichDropsOnlyWhenTheHouseGoes() {
        BlockPos pos = TestWorld.freshPos();
        HouseBlockEntity house = TestWorld.place(pos, ModBlocks.OAK_HOUSE.get());
        house.setItem(0, new ItemStack(Items.GOLD_INGOT, 3));
        // House paint in the off hand is what turns the next two main-hand clicks into a repaint
        // and a camouflage. It is cleared once they are done, so later clicks by the same player
        // are not affected.
        TestWorld.player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.HOUSE_PAINT.get()));

        // Clicking with the birch house item changes only the PAINT property, from oak to BIRCH.
        TestWorld.rightClick(pos, new ItemStack(ModItems.BIRCH_HOUSE.get()));
        assertEquals(HousePaintVariant.BIRCH, TestWorld.level().getBlockState(pos).getValue(HousePainting.PAINT));
        // Clicking with a stone block item camouflages the house. The server-side CAMOUFLAGED
        // property is checked next, and the client's copy after that.
        TestWorld.rightClick(pos, new ItemStack(Blocks.STONE));
        TestWorld.player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        assertTrue(TestWorld.level().getBlockState(pos).getValue(HousePainting.CAMOUFLAGED));
        // The client learns the camouflage from the update tag.
        assertTrue(((HouseBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos)).getCamouflageState().is(Blocks.STONE));
        // Neither the repaint nor the camouflage touches the chest: the three gold ingots put in
        // slot 0 are still there.
        assertEquals(3, house.getItem(0).getCount());

        // The block is replaced with air through setBlock, not broken by a player, yet the chest
        // contents must still appear as item entities within one block of the position.
        TestWorld.level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(TestWorld.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1),
                item -> item.getItem().is(Items.GOLD_INGOT)).isEmpty());
    }

    @Test
    void aBrokenHouseDropsItselfAsEveryModBlockWithItsOwnItemDoes() {
        BlockPos pos = TestWorld.freshPos();
        TestWorld.place(pos, ModBlocks.RED_HOUSE.get());
        // A break through the player's game mode must leave a red house item entity near the
        // position.
        TestWorld.player().gameMode.destroyBlock(pos);
        assertFalse(TestWorld.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1),
                item -> item.getItem().is(ModItems.RED_HOUSE.get())).isEmpty());

        // Every registered block in the "oblelix" namespace that has an item, apart from the
        // compact block, must drop exactly one stack of its own item. The block key is the
        // assertion message, so a failure names the block.
        for (Block block : BuiltInRegistries.BLOCK) {
            if (!BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals("oblelix") || block.asItem() == Items.AIR
                    || block == ModBlocks.COMPACT_BLOCK.get()) continue;
            // Loot is computed from the default state with no block entity, no breaking entity and
            // an empty tool.
            List<ItemStack> drops = Block.getDrops(block.defaultBlockState(), TestWorld.level(), pos, null, null, ItemStack.EMPTY);
            assertEquals(1, drops.size(), BuiltInRegistries.BLOCK.getKey(block).toString());
            assertTrue(drops.get(0).is(block.asItem()));
        }
    }

    @Test
    void eachPaintedHousePlacesWearingItsOwnPaint() {
        BlockPos pos = TestWorld.freshPos();
        // Stone gives the click a block to place against. The red house lands above it, so its
        // state is read at pos.above().
        TestWorld.level().setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        TestWorld.rightClick(pos, new ItemStack(ModItems.RED_HOUSE.get()));
        assertEquals(HousePaintVariant.RED, TestWorld.level().getBlockState(pos.above()).getValue(HousePainting.PAINT));
    }

    @Test
    void coordinateMemoryRecordsTheHouseInsteadOfOpeningIt() {
        BlockPos pos = TestWorld.freshPos();
        TestWorld.place(pos, ModBlocks.OAK_HOUSE.get());
        // Closing any open container first makes the last check meaningful. If the click had
        // opened the house, containerMenu would no longer be the inventory menu.
        TestWorld.player().closeContainer();
        TestWorld.rightClick(pos, new ItemStack(ModItems.COORDINATE_MEMORY.get()));
        // The clicked position is stored on the memory item still held in the main hand.
        assertEquals(pos, CoordinateMemoryItem.getTargetPos(TestWorld.player().getMainHandItem()));
        assertEquals(TestWorld.player().inventoryMenu, TestWorld.player().containerMenu);
    }
}
