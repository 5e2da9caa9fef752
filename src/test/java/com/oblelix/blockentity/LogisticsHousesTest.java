/*
 * Logistics houses are driven the way a player or the world would drive them, by clicks with
 * items, menu buttons, item drops and ticks, and each test then asserts on block entity slots,
 * block state, forced chunk tickets or the player's position. Each test places its houses on a
 * fresh spot from TestWorld and starts by putting a villager in slot 0, or checks what happens
 * without one. The teleporter tests share one player, so each of them ends by moving it away from
 * its pads.
 */
package com.oblelix.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.block.HopperHouseBlock;
import com.oblelix.item.ItemMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ObleLixData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogisticsHousesTest {
    @BeforeAll
    static void start() {
        TestWorld.host();
    }

    @Test
    void elevatorTakesAndGivesBackTheVillagerOfAHeldHouse() {
        BlockPos pos = TestWorld.freshPos();
        ElevatorHouseBlockEntity elevator = TestWorld.place(pos, ModBlocks.ELEVATOR_HOUSE.get());
        // The asserts below show the stack starts full: one click with it moves a villager into
        // the elevator and leaves the held count at capacity minus one.
        ItemStack house = ObleLixData.createFilledHouseStack(1, TestWorld.villager());
        TestWorld.player().setShiftKeyDown(false);
        TestWorld.rightClick(pos, house);
        assertTrue(elevator.hasVillager());
        assertEquals(ObleLixData.getCapacity(house) - 1, ObleLixData.getCount(TestWorld.player().getMainHandItem()));

        // A sneaking click with the same held stack hands the villager back, bringing the count up
        // to capacity again.
        TestWorld.player().setShiftKeyDown(true);
        TestWorld.rightClick(pos, TestWorld.player().getMainHandItem());
        TestWorld.player().setShiftKeyDown(false);
        assertFalse(elevator.hasVillager());
        assertEquals(ObleLixData.getCapacity(house), ObleLixData.getCount(TestWorld.player().getMainHandItem()));

        // With an empty hand and no sneak, the click opens the machine menu instead, and its type
        // tells this house apart from the other machine houses.
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        MachineHouseMenu menu = assertInstanceOf(MachineHouseMenu.class, TestWorld.player().containerMenu);
        assertEquals(MachineHouseType.ELEVATOR, menu.getHouseType());
    }

    @Test
    void teleporterPairedByCoordinateMemoryMovesAPlayerStandingOnItAfterTheCountdown() {
        BlockPos a = TestWorld.freshPos();
        BlockPos b = a.offset(10, 0, 0);
        TeleporterHouseBlockEntity source = TestWorld.place(a, ModBlocks.TELEPORTER_HOUSE.get());
        TeleporterHouseBlockEntity target = TestWorld.place(b, ModBlocks.TELEPORTER_HOUSE.get());
        source.setItem(0, TestWorld.villager());
        target.setItem(0, TestWorld.villager());
        TestWorld.player().setShiftKeyDown(false);
        // The first click records a in the coordinate memory and the second, on b, links the two
        // ends both ways, as the two link asserts check.
        TestWorld.rightClick(a, new ItemStack(ModItems.COORDINATE_MEMORY.get()));
        TestWorld.rightClick(b, TestWorld.player().getMainHandItem());
        assertEquals(b, source.getLinkedPos());
        assertEquals(a, target.getLinkedPos());

        // Standing at the centre of the block above a puts the player on the pad; after 40 ticks
        // it has not moved yet, and after 75 in all it has arrived above b.
        TestWorld.player().teleportTo(a.getX() + 0.5, a.getY() + 1, a.getZ() + 0.5);
        TestWorld.host().tick(40);
        assertEquals(a.above(), TestWorld.player().blockPosition());
        TestWorld.host().tick(35);
        assertEquals(b.above(), TestWorld.player().blockPosition());
        // Moves the player well away from these pads so that no later test starts standing on one.
        TestWorld.player().teleportTo(0.5, 64, -100.5);
    }

    @Test
    void teleporterDoesNotSendAnArrivingPlayerStraightBack() {
        BlockPos a = TestWorld.freshPos();
        BlockPos b = a.offset(10, 0, 0);
        // Each call links only its own house to the far one, so two calls are needed to pair a and
        // b both ways.
        linkedTeleporter(a, b);
        linkedTeleporter(b, a);
        TestWorld.player().teleportTo(a.getX() + 0.5, a.getY() + 1, a.getZ() + 0.5);
        // 75 ticks is past the countdown that sends the player from a to b, so this checks the
        // arrival first.
        TestWorld.host().tick(75);
        assertEquals(b.above(), TestWorld.player().blockPosition());
        // Past the 40-tick cooldown and a whole 60-tick countdown.
        TestWorld.host().tick(120);
        assertEquals(b.above(), TestWorld.player().blockPosition(), "the player must step off before the far end sends them back");
        TestWorld.player().teleportTo(0.5, 64, -100.5);
    }

    @Test
    void teleporterFailsWhenTheFarEndLostItsVillagerOrItsBlock() {
        BlockPos a = TestWorld.freshPos();
        BlockPos b = a.offset(10, 0, 0);
        TeleporterHouseBlockEntity source = linkedTeleporter(a, b);
        TeleporterHouseBlockEntity target = linkedTeleporter(b, a);
        // Only the far end's villager goes; its block and the link stay, and after 70 ticks on the
        // pad the player is still above a.
        target.removeItem(0, 1);
        TestWorld.player().teleportTo(a.getX() + 0.5, a.getY() + 1, a.getZ() + 0.5);
        TestWorld.host().tick(70);
        assertEquals(a.above(), TestWorld.player().blockPosition());
        assertTrue(source.hasLink());

        // Five blocks up takes the player off the pad while the far block is removed.
        TestWorld.player().teleportTo(a.getX() + 0.5, a.getY() + 5, a.getZ() + 0.5);
        TestWorld.host().tick(5);
        TestWorld.level().removeBlock(b, false);
        TestWorld.player().teleportTo(a.getX() + 0.5, a.getY() + 1, a.getZ() + 0.5);
        TestWorld.host().tick(70);
        assertEquals(a.above(), TestWorld.player().blockPosition());
        // Unlike the missing villager, which kept the link, a missing far block clears it.
        assertFalse(source.hasLink(), "a missing far block drops the link");
        TestWorld.player().teleportTo(0.5, 64, -100.5);
    }

    @Test
    void chunkHouseForcesTheToggledChunksOnlyWhileItHoldsAVillager() {
        BlockPos pos = TestWorld.freshPos();
        ServerLevel level = TestWorld.level();
        ChunkHouseBlockEntity house = TestWorld.place(pos, ModBlocks.CHUNK_HOUSE.get());
        house.setItem(0, TestWorld.villager());
        // Button ids here are 600 plus a chunk index; the first click toggles the house's own
        // chunk and the second one toggles index 24, which the asserts below tie to the chunk two
        // over on both axes.
        HouseSteps.clickButton(pos, 600 + ChunkHouseBlockEntity.CENTER_CHUNK_INDEX);
        HouseSteps.clickButton(pos, 600 + 24);
        ChunkPos own = new ChunkPos(pos);
        assertTrue(level.getChunkSource().hasTicket(own));
        assertTrue(level.getChunkSource().hasTicket(new ChunkPos(own.x + 2, own.z + 2)));
        // The mirror chunk at minus two on both axes was never toggled, so it has no ticket.
        assertFalse(level.getChunkSource().hasTicket(new ChunkPos(own.x - 2, own.z - 2)));

        house.removeItem(0, 1);
        // Within 20 ticks of losing its villager the house releases its tickets, and within 20
        // ticks of getting one back it forces them again.
        TestWorld.host().tick(20);
        assertFalse(level.getChunkSource().hasTicket(own));
        house.setItem(0, TestWorld.villager());
        TestWorld.host().tick(20);
        assertTrue(level.getChunkSource().hasTicket(own));
        // Removing the block drops the ticket at once, without any tick in between.
        level.removeBlock(pos, false);
        assertFalse(level.getChunkSource().hasTicket(own));
    }

    @Test
    void disposalHouseDeletesItsTrashOnTheButtonAndWhenEverySlotIsFilled() {
        BlockPos pos = TestWorld.freshPos();
        DisposalHouseBlockEntity house = TestWorld.place(pos, ModBlocks.DISPOSAL_HOUSE.get());
        house.setItem(1, new ItemStack(Items.COAL, 5));
        // Button 0 is the delete button; slot 0 is empty here, so the five coal in slot 1 stay.
        HouseSteps.clickButton(pos, 0);
        assertEquals(5, house.getItem(1).getCount(), "nothing is deleted without a villager");

        house.setItem(0, TestWorld.villager());
        HouseSteps.clickButton(pos, 0);
        assertTrue(house.getItem(1).isEmpty());

        // Fills trash slots 1 up to SLOT_COUNT - 2 with one coal each, so exactly the last slot is
        // still empty.
        for (int slot = 1; slot < DisposalHouseBlockEntity.SLOT_COUNT - 1; slot++) {
            house.setItem(slot, new ItemStack(Items.COAL));
        }
        TestWorld.host().tick(1);
        assertEquals(1, house.getItem(1).getCount(), "one trash slot is still empty");
        house.setItem(DisposalHouseBlockEntity.SLOT_COUNT - 1, new ItemStack(Items.COAL));
        TestWorld.host().tick(1);
        // Filling that last slot makes the next tick empty all trash slots, while the villager in
        // slot 0 is kept.
        assertTrue(house.getItem(1).isEmpty() && house.getItem(DisposalHouseBlockEntity.SLOT_COUNT - 1).isEmpty());
        assertTrue(house.hasVillager());
    }

    @Test
    void collectionHousePicksUpDropsWithinItsSliderRadius() {
        BlockPos pos = TestWorld.freshPos();
        ServerLevel level = TestWorld.level();
        CollectionHouseBlockEntity house = TestWorld.place(pos, ModBlocks.COLLECTION_HOUSE.get());
        house.setItem(0, TestWorld.villager());
        // The coal lies 1.5 blocks east of the block corner and the sticks 3.5; over 100 ticks at
        // the default radius only the coal is picked up, into slot 1.
        ItemEntity near = new ItemEntity(level, pos.getX() + 1.5, pos.getY() + 0.2, pos.getZ() + 0.5, new ItemStack(Items.COAL, 3));
        ItemEntity far = new ItemEntity(level, pos.getX() + 3.5, pos.getY() + 0.2, pos.getZ() + 0.5, new ItemStack(Items.STICK, 2));
        level.addFreshEntity(near);
        level.addFreshEntity(far);
        TestWorld.host().tick(100);
        assertTrue(house.getItem(1).is(Items.COAL));
        assertEquals(3, house.getItem(1).getCount());
        assertFalse(near.isAlive());
        assertTrue(far.isAlive());

        // Button 100 plus 3 sets the radius, which shows up as data value 0 equal to 3, after
        // which the sticks are collected into slot 2.
        HouseSteps.clickButton(pos, 100 + 3);
        assertEquals(3, house.getData().get(0));
        TestWorld.host().tick(100);
        assertEquals(2, house.getItem(2).getCount());
        assertFalse(far.isAlive());
    }

    @Test
    void hopperHouseButtonsSetTheTransferCountAndToggleHopperOnly() {
        BlockPos pos = TestWorld.freshPos();
        ServerLevel level = TestWorld.level();
        HopperHouseBlockEntity hopper = TestWorld.place(pos, ModBlocks.HOPPER_HOUSE.get());
        hopper.setItem(0, TestWorld.villager());
        // The input side comes from the house's own pattern, so the drop lands wherever that face
        // points.
        BlockPos input = pos.relative(hopper.hopperPattern().input());
        ItemEntity drop = new ItemEntity(level, input.getX() + 0.5, input.getY() + 0.2, input.getZ() + 0.5, new ItemStack(Items.COAL, 40));
        level.addFreshEntity(drop);

        // Button 110 sets a transfer count of 10, so one tick moves 10 of the 40 coal into the
        // first buffer slot and leaves 30 on the ground.
        HouseSteps.clickButton(pos, 110);
        assertEquals(10, hopper.getTransferCount());
        TestWorld.host().tick(1);
        assertEquals(10, hopper.getItem(HopperHouseBlockEntity.BUFFER_SLOT_START).getCount());
        assertEquals(30, drop.getItem().getCount());

        assertFalse(hopper.isHopperOnly());
        // The toggle is stored on the block state as HOPPER_ONLY as well as on the block entity.
        HouseSteps.clickButton(pos, HopperHouseBlockEntity.TOGGLE_HOPPER_ONLY_BUTTON);
        assertTrue(level.getBlockState(pos).getValue(HopperHouseBlock.HOPPER_ONLY));
        assertTrue(hopper.isHopperOnly());
        // Button 164 sets the count to 64 and does not touch the hopper-only mode set before it.
        HouseSteps.clickButton(pos, 164);
        assertEquals(64, hopper.getTransferCount());
        assertTrue(hopper.isHopperOnly(), "the transfer count keeps the mode");
    }

    @Test
    void hopperHouseFillsASmallSlotContainerOnlyUpToItsLimit() {
        BlockPos pos = TestWorld.freshPos();
        HopperHouseBlockEntity hopper = TestWorld.place(pos, ModBlocks.HOPPER_HOUSE.get());
        // A placer house sits on the hopper's output face as the target container.
        PlacerHouseBlockEntity placer = TestWorld.place(pos.relative(hopper.hopperPattern().output()), ModBlocks.PLACER_HOUSE.get());
        hopper.setItem(0, TestWorld.villager());
        hopper.setItem(HopperHouseBlockEntity.BUFFER_SLOT_START, new ItemStack(HouseSteps.item("stone"), 4));
        // Button 104 allows four items per transfer, and the placer takes one block a slot, so all
        // four stone need four slots and the buffer ends empty.
        HouseSteps.clickButton(pos, 104);
        TestWorld.host().tick(1);
        assertEquals(4, HouseSteps.count(placer, HouseSteps.item("stone"))); // one block a slot
        assertTrue(hopper.getItem(HopperHouseBlockEntity.BUFFER_SLOT_START).isEmpty());
    }

    @Test
    void collectionHouseFollowsItsItemMemoryFilter() {
        ServerLevel level = TestWorld.level();
        ItemStack coalOnly = new ItemStack(ModItems.ITEM_MEMORY.get());
        ItemMemoryItem.setStoredItem(coalOnly, 0, new ItemStack(Items.COAL));
        ItemMemoryItem.setWhitelist(coalOnly, true);
        BlockPos collectionPos = TestWorld.freshPos();
        CollectionHouseBlockEntity collection = TestWorld.place(collectionPos, ModBlocks.COLLECTION_HOUSE.get());
        collection.setItem(0, TestWorld.villager());
        // The copy keeps the coal entry but flips the whitelist off, turning it into a list of
        // what not to collect.
        ItemStack allButCoal = coalOnly.copy();
        ItemMemoryItem.setWhitelist(allButCoal, false);
        collection.setItem(CollectionHouseBlockEntity.MEMORY_SLOT, allButCoal);
        ItemEntity coalDrop = new ItemEntity(level, collectionPos.getX() + 0.5, collectionPos.getY() + 0.2, collectionPos.getZ() + 1.5, new ItemStack(Items.COAL, 2));
        level.addFreshEntity(coalDrop);
        TestWorld.host().tick(100);
        // The coal drop lies one block south, inside the default radius, so only the filter keeps
        // it on the ground for 100 ticks.
        assertTrue(coalDrop.isAlive());
        assertTrue(collection.getItem(1).isEmpty());
    }

    /**
     * Places a teleporter with a villager and links it to far in one direction only.
     */
    private static TeleporterHouseBlockEntity linkedTeleporter(BlockPos pos, BlockPos far) {
        TeleporterHouseBlockEntity house = TestWorld.place(pos, ModBlocks.TELEPORTER_HOUSE.get());
        house.setItem(0, TestWorld.villager());
        house.link(far);
        return house;
    }
}
