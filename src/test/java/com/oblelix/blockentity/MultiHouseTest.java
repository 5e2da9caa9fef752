/*
 * Tests the multi house on the hosted test world: each test places a multi house beside another
 * house, puts villagers in both, links them with HouseSteps.hammerLink and then checks the mode
 * the link chose and what the pair does over some ticks. The link alone decides the mode, so
 * getMode is asserted right after hammerLink and before any settings are sent. Settings travel as
 * a CartographyHouseSettingsPacket addressed to a menu id, so HouseSteps.openMenu must run first
 * to get that id. Each test builds from its own TestWorld.freshPos position.
 */
package com.oblelix.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.network.CartographyHouseSettingsPacket;
import com.oblelix.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MultiHouseTest {
    /**
     * The world is hosted once before any test runs; later calls to TestWorld.host() return the
     * host used to advance ticks.
     */
    @BeforeAll
    static void start() {
        TestWorld.host();
    }

    /**
     * Spawns two coal as an item entity centred on the block, 0.2 above its floor, and returns it
     * so a test can check later whether it was picked up; the count of two is what the collection
     * house is expected to receive.
     */
    private static ItemEntity drop(BlockPos at) {
        ItemEntity item = new ItemEntity(TestWorld.level(), at.getX() + 0.5, at.getY() + 0.2, at.getZ() + 0.5, new ItemStack(Items.COAL, 2));
        TestWorld.level().addFreshEntity(item);
        return item;
    }

    @Test
    void multiHouseInCollectionModeCollectsInTheAreaSetByThePacketInsteadOfTheHouse() {
        BlockPos pos = TestWorld.freshPos();
        CartographyHouseBlockEntity multi = TestWorld.place(pos, ModBlocks.MULTI_HOUSE.get());
        CollectionHouseBlockEntity collection = TestWorld.place(pos.relative(Direction.EAST), ModBlocks.COLLECTION_HOUSE.get());
        multi.setItem(0, TestWorld.villager());
        collection.setItem(0, TestWorld.villager());
        // Linking to a collection house puts the multi in COLLECTION mode and marks the collection
        // house as linked, and both are checked before any setting changes.
        HouseSteps.hammerLink(pos, pos.relative(Direction.EAST));
        assertEquals(MultiHouseMode.COLLECTION, multi.getMode());
        assertTrue(collection.isLinkedToCollectionMulti());

        int menu = HouseSteps.openMenu(pos);
        // BACK is sent with 3 and the multi then reports a configured depth of 4.
        PacketDistributor.sendToServer(new CartographyHouseSettingsPacket(menu, CartographyHouseBlockEntity.BACK, 3));
        assertEquals(4, multi.getConfiguredDepth());
        // The client copy of the menu mirrors the server through its data slots: slot 7 carries
        // the mode's serialized ordinal and slot 10 the depth.
        MachineHouseMenu clientMenu = (MachineHouseMenu) Minecraft.getInstance().player.containerMenu;
        assertEquals(MultiHouseMode.COLLECTION.serializedOrdinal(), clientMenu.getData(7));
        assertEquals(4, clientMenu.getData(10));
        // One drop lies 4 blocks north, inside the area the packet set; the other lies 2 blocks
        // east of the multi, one block past the collection house, where that house would otherwise
        // collect it.
        ItemEntity inArea = drop(pos.relative(Direction.NORTH, 4));
        ItemEntity besideCollection = drop(pos.relative(Direction.EAST, 2));
        // After 101 ticks the area drop must be gone, the one beside the collection house must
        // remain, and the collected 2 coal end up in slot 1 of the collection house rather than in
        // the multi.
        TestWorld.host().tick(101);
        assertFalse(inArea.isAlive());
        assertTrue(besideCollection.isAlive(), "the linked house's own collecting is suspended");
        assertEquals(2, collection.getItem(1).getCount());
    }

    @Test
    void multiHouseLinkDropsWhenItsVillagerLeaves() {
        BlockPos pos = TestWorld.freshPos();
        CartographyHouseBlockEntity multi = TestWorld.place(pos, ModBlocks.MULTI_HOUSE.get());
        CollectionHouseBlockEntity side = TestWorld.place(pos.relative(Direction.WEST), ModBlocks.COLLECTION_HOUSE.get());
        multi.setItem(0, TestWorld.villager());
        side.setItem(0, TestWorld.villager());
        HouseSteps.hammerLink(pos, pos.relative(Direction.WEST));
        // A depth of 50 is far above the limit, and the stored depth is clamped to
        // COLLECTION.maxDepth().
        PacketDistributor.sendToServer(new CartographyHouseSettingsPacket(HouseSteps.openMenu(pos), CartographyHouseBlockEntity.BACK, 50));
        assertEquals(MultiHouseMode.COLLECTION.maxDepth(), multi.getConfiguredDepth());

        // The villager is taken out and 10 ticks pass while the slot is empty; putting a villager
        // back afterwards does not restore the link, so the target stays null and the side house
        // is no longer marked as linked.
        multi.removeItem(0, 1);
        TestWorld.host().tick(10);
        multi.setItem(0, TestWorld.villager());
        assertNull(multi.getLinkedTarget());
        assertFalse(side.isLinkedToCollectionMulti());
    }

    @Test
    void multiHouseTickDropsTheLinkOfABrokenTargetWithNoMenuOpened() {
        BlockPos pos = TestWorld.freshPos();
        CartographyHouseBlockEntity multi = TestWorld.place(pos, ModBlocks.MULTI_HOUSE.get());
        CollectionHouseBlockEntity side = TestWorld.place(pos.relative(Direction.EAST), ModBlocks.COLLECTION_HOUSE.get());
        multi.setItem(0, TestWorld.villager());
        side.setItem(0, TestWorld.villager());
        HouseSteps.hammerLink(pos, pos.relative(Direction.EAST));
        // The linked house is removed without drops and no menu is opened, so only the multi's own
        // ticking can notice the missing target within 10 ticks.
        TestWorld.level().removeBlock(pos.relative(Direction.EAST), false);
        TestWorld.host().tick(10);
        assertNull(multi.getLinkedTarget());
    }

    @Test
    void multiHouseGathersIntoAHopperAndDistributesOneByOneFromACompactStorage() {
        BlockPos gather = TestWorld.freshPos();
        CartographyHouseBlockEntity gatherMulti = TestWorld.place(gather, ModBlocks.MULTI_HOUSE.get());
        HopperHouseBlockEntity hopper = TestWorld.place(gather.relative(Direction.EAST), ModBlocks.HOPPER_HOUSE.get());
        // The compact block north of the multi is the source and starts with 5 coal.
        CompactBlockBlockEntity source = TestWorld.place(gather.relative(Direction.NORTH), ModBlocks.COMPACT_BLOCK.get());
        source.insertAmount(new ItemStack(Items.COAL), 5);
        gatherMulti.setItem(0, TestWorld.villager());
        hopper.setItem(0, TestWorld.villager());
        // Linking to a hopper house puts the multi in GATHER mode.
        HouseSteps.hammerLink(gather, gather.relative(Direction.EAST));
        assertEquals(MultiHouseMode.GATHER, gatherMulti.getMode());
        // After 9 ticks exactly 2 coal have moved into the hopper's first buffer slot, leaving 5 −
        // 2 = 3 in the source.
        TestWorld.host().tick(9);
        assertEquals(2, hopper.getItem(HopperHouseBlockEntity.BUFFER_SLOT_START).getCount());
        assertEquals(3L, source.getStoredCount());

        // Second setup: a compact storage house linked to a multi whose area holds two compact
        // blocks, 1 and 2 blocks north of it.
        BlockPos pos = TestWorld.freshPos();
        CartographyHouseBlockEntity multi = TestWorld.place(pos, ModBlocks.MULTI_HOUSE.get());
        CompactStorageHouseBlockEntity storage = TestWorld.place(pos.relative(Direction.EAST), ModBlocks.COMPACT_STORAGE_HOUSE.get());
        CompactBlockBlockEntity near = TestWorld.place(pos.relative(Direction.NORTH), ModBlocks.COMPACT_BLOCK.get());
        CompactBlockBlockEntity far = TestWorld.place(pos.relative(Direction.NORTH, 2), ModBlocks.COMPACT_BLOCK.get());
        multi.setItem(0, TestWorld.villager());
        storage.setItem(0, TestWorld.villager());
        HouseSteps.hammerLink(pos, pos.relative(Direction.EAST));
        // BACK is sent with 1, and the test expects both compact blocks to fall inside the area
        // afterwards.
        PacketDistributor.sendToServer(new CartographyHouseSettingsPacket(HouseSteps.openMenu(pos), CartographyHouseBlockEntity.BACK, 1));
        // 4 coal go into slot 1 of the storage house; one tick later each destination holds 2, so
        // the stack is spread across both blocks instead of filling the near one first.
        storage.setItem(1, new ItemStack(Items.COAL, 4));
        TestWorld.host().tick(1);
        assertEquals(2L, near.getStoredCount());
        assertEquals(2L, far.getStoredCount());
        assertEquals(2, storage.getData().get(0), "the menu shows the multi's destination count");
    }

    @Test
    void multiHouseInTeleporterModeSendsMobsInItsAreaToTheLinkedTeleporter() {
        BlockPos pos = TestWorld.freshPos();
        // The target teleporter stands 20 blocks east, outside the multi's area.
        BlockPos far = pos.offset(20, 0, 0);
        CartographyHouseBlockEntity multi = TestWorld.place(pos, ModBlocks.MULTI_HOUSE.get());
        TeleporterHouseBlockEntity source = TestWorld.place(pos.relative(Direction.EAST), ModBlocks.TELEPORTER_HOUSE.get());
        TeleporterHouseBlockEntity target = TestWorld.place(far, ModBlocks.TELEPORTER_HOUSE.get());
        multi.setItem(0, TestWorld.villager());
        source.setItem(0, TestWorld.villager());
        target.setItem(0, TestWorld.villager());
        // The two teleporters are linked to each other in both directions before the multi links
        // to the source, which puts the multi in TELEPORTER mode.
        source.link(far);
        target.link(source.getBlockPos());
        HouseSteps.hammerLink(pos, source.getBlockPos());
        assertEquals(MultiHouseMode.TELEPORTER, multi.getMode());

        BlockPos area = pos.relative(Direction.NORTH);
        // A villager and the player both stand one block north of the multi, inside its area.
        Villager walker = TestWorld.spawn(EntityType.VILLAGER, area.getX() + 0.5, area.getY(), area.getZ() + 0.5);
        TestWorld.player().teleportTo(area.getX() + 0.5, area.getY(), area.getZ() + 0.5);
        TestWorld.host().tick(5);
        // After 5 ticks the villager stands on the block above the far teleporter while the player
        // has not moved.
        assertEquals(far.above(), walker.blockPosition());
        assertEquals(area, TestWorld.player().blockPosition(), "players are left to the teleporter itself");
        // Once the checks are done the player is moved to a fixed spot away from this area.
        TestWorld.player().teleportTo(0.5, 64, -100.5);
    }
}
