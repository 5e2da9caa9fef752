/*
 * Tests of the moving box, which lifts a house block and its block entity out of the world and
 * places them somewhere else. The first test checks that a single house keeps its villager and
 * buffer contents, and that an emptied box passes on plain stone. The second links two houses with
 * a hammer, picks them up with the player turned, and checks the link and the partner's position
 * after placing. In both tests the box is the stack the main hand holds after each click.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.CartographyHouseBlockEntity;
import com.oblelix.blockentity.CollectionHouseBlockEntity;
import com.oblelix.blockentity.HopperHouseBlockEntity;
import com.oblelix.blockentity.HouseSteps;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class MovingBoxItemTest {
    @Test
    void boxCarriesAHouseWithItsContentsToAnotherSpot() {
        ServerLevel level = TestWorld.level();
        ServerPlayer player = TestWorld.player();
        BlockPos from = TestWorld.freshPos();
        HopperHouseBlockEntity house = TestWorld.place(from, ModBlocks.HOPPER_HOUSE.get());
        house.setItem(0, TestWorld.villager());
        house.setItem(HopperHouseBlockEntity.BUFFER_SLOT_START, new ItemStack(Items.STICK, 7));

        TestWorld.rightClick(from, new ItemStack(ModItems.MOVING_BOX.get()));
        // The block and its block entity must both be gone from the old spot.
        assertTrue(level.getBlockState(from).isAir());
        assertTrue(level.getBlockEntity(from) == null);

        // The filled box places on the clicked face; emptied again, it passes on a block without a block entity.
        BlockPos ground = from.offset(5, 0, 0);
        TestWorld.place(ground, Blocks.STONE);
        // The filled box is used on the top face, so the house lands at ground.above().
        assertEquals(InteractionResult.SUCCESS, TestWorld.rightClick(ground, player.getMainHandItem()));
        HopperHouseBlockEntity moved = (HopperHouseBlockEntity) level.getBlockEntity(ground.above());
        assertTrue(moved.hasVillager());
        assertEquals(7, moved.getItem(HopperHouseBlockEntity.BUFFER_SLOT_START).getCount());
        assertEquals(InteractionResult.PASS, TestWorld.rightClick(ground, player.getMainHandItem()));
    }

    @Test
    void boxCarriesALinkedGroupThatStaysLinkedWhenTurned() {
        ServerLevel level = TestWorld.level();
        BlockPos from = TestWorld.freshPos();
        CartographyHouseBlockEntity multi = TestWorld.place(from, ModBlocks.MULTI_HOUSE.get());
        CollectionHouseBlockEntity collection = TestWorld.place(from.relative(Direction.EAST), ModBlocks.COLLECTION_HOUSE.get());
        multi.setItem(0, TestWorld.villager());
        collection.setItem(0, TestWorld.villager());
        // hammerLink joins the multi house to the collection house one block east of it.
        HouseSteps.hammerLink(from, from.relative(Direction.EAST));
        TestWorld.player().setYRot(90.0F); // facing west: the multi turns from south to east, the part east of it goes north
        TestWorld.rightClick(from, new ItemStack(ModItems.MOVING_BOX.get()));

        BlockPos ground = from.offset(5, 0, 0);
        TestWorld.place(ground, Blocks.STONE);
        // Placing also happens at yaw 90; the yaw is reset only afterwards.
        TestWorld.rightClick(ground, TestWorld.player().getMainHandItem());
        TestWorld.player().setYRot(0.0F);
        TestWorld.host().tick(10);
        CartographyHouseBlockEntity moved = (CartographyHouseBlockEntity) level.getBlockEntity(ground.above());
        // The moved multi house's linked target is one block north, where the collection house
        // must now stand, matching the turn noted above.
        assertEquals(ground.above().relative(Direction.NORTH), moved.getLinkedTarget());
        assertInstanceOf(CollectionHouseBlockEntity.class, level.getBlockEntity(ground.above().relative(Direction.NORTH)));
    }
}
