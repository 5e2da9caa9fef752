/*
 * Tests the shared rules the production houses follow, each house built with HouseSteps.place and
 * driven by TestWorld.host().tick. Jobs are paused by redstone power or full outputs, and the
 * tests check that progress, world blocks and fuel are kept until there is work and room again.
 * Item handlers taken per face show which slots automation may insert into or extract from. Packed
 * house stacks move villagers into and out of a house, broken houses are searched for their drops,
 * and a water house is run with its back-release mode. Progress is read through getData().get(0).
 */
package com.oblelix.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.oblelix.TestWorld;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ObleLixData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** The rules the production jobs rest on: pauses, full outputs, face rules, villager transfer, removal and release. */
class ProductionRulesTest {
    @Test
    void miningHouseHoldsProgressWhilePoweredOrFullAndResetsWithoutARecipe() {
        MiningHouseBlockEntity house = HouseSteps.place(ModBlocks.MINING_HOUSE);
        BlockPos pos = house.getBlockPos();
        // With a villager, a lava bucket and a water bucket in the first two bucket slots the
        // house has a recipe, and 50 ticks bring its progress to 50.
        house.setItem(0, HouseSteps.villager());
        house.setItem(MiningHouseBlockEntity.BUCKET_SLOT_START, new ItemStack(Items.LAVA_BUCKET));
        house.setItem(MiningHouseBlockEntity.BUCKET_SLOT_START + 1, new ItemStack(Items.WATER_BUCKET));
        TestWorld.host().tick(50);
        // While powered, 50 more ticks leave progress at the 50 reached before.
        HouseSteps.power(pos, true);
        TestWorld.host().tick(50);
        assertEquals(50, house.getData().get(0));
        HouseSteps.power(pos, false);

        // Every output slot filled with 64 sticks holds progress the same way: 200 ticks change
        // nothing.
        for (int i = 0; i < MiningHouseBlockEntity.OUTPUT_SLOT_COUNT; i++) {
            house.setItem(MiningHouseBlockEntity.OUTPUT_SLOT_START + i, new ItemStack(Items.STICK, 64));
        }
        TestWorld.host().tick(200);
        assertEquals(50, house.getData().get(0));

        // Removing the lava bucket leaves no recipe, and one tick later progress resets to 0
        // instead of being held.
        house.setItem(MiningHouseBlockEntity.BUCKET_SLOT_START, ItemStack.EMPTY);
        TestWorld.host().tick(1);
        assertEquals(0, house.getData().get(0));
    }

    @Test
    void machineHousesWithFullOutputsOrNothingToDoKeepTheirBlocksAndFuel() {
        // A dirt loot table that drops one dirt item is registered so the breaker has a drop to
        // produce.
        HouseSteps.addLootTable("minecraft:blocks/dirt", "{\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:dirt\"}]}]}");
        BreakerHouseBlockEntity breaker = HouseSteps.place(ModBlocks.BREAKER_HOUSE);
        // The dirt is placed in the block south of the breaker.
        BlockPos front = breaker.getBlockPos().relative(Direction.SOUTH);
        TestWorld.level().setBlock(front, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        breaker.setItem(0, HouseSteps.villager());
        // All breaker outputs are filled with 64 sticks so any drop would have no room.
        for (int i = 0; i < BreakerHouseBlockEntity.OUTPUT_SLOT_COUNT; i++) {
            breaker.setItem(BreakerHouseBlockEntity.OUTPUT_SLOT_START + i, new ItemStack(Items.STICK, 64));
        }

        WoolHouseBlockEntity wool = HouseSteps.place(ModBlocks.WOOL_HOUSE);
        wool.setItem(0, HouseSteps.villager());
        // Every slot from OUTPUT_SLOT_START up to SLOT_COUNT is filled, leaving the wool house no
        // room for wool.
        for (int i = WoolHouseBlockEntity.OUTPUT_SLOT_START; i < WoolHouseBlockEntity.SLOT_COUNT; i++) {
            wool.setItem(i, new ItemStack(Items.STICK, 64));
        }

        FurnaceHouseBlockEntity furnace = HouseSteps.place(ModBlocks.FURNACE_HOUSE);
        furnace.setItem(0, HouseSteps.villager());
        furnace.setItem(FurnaceHouseBlockEntity.FUEL_SLOT, new ItemStack(Items.COAL));
        furnace.setItem(FurnaceHouseBlockEntity.INPUT_SLOT_START, new ItemStack(Items.STICK)); // nothing smelts it

        // After 2400 ticks the dirt is still in place, no wool was made and the single coal is
        // still there unburned.
        TestWorld.host().tick(2400);
        assertTrue(TestWorld.level().getBlockState(front).is(Blocks.DIRT));
        assertEquals(0, HouseSteps.count(wool, Items.WHITE_WOOL));
        assertEquals(1, HouseSteps.count(furnace, Items.COAL));
        // Emptying the first output slot makes room for exactly one wool.
        wool.setItem(WoolHouseBlockEntity.OUTPUT_SLOT_START, ItemStack.EMPTY);
        TestWorld.host().tick(1); // the held cycle fires as soon as there is room
        assertEquals(1, HouseSteps.count(wool, Items.WHITE_WOOL));
    }

    @Test
    void machineHouseFacesLetAutomationReachOnlyTheWorkingSlots() {
        FurnaceHouseBlockEntity furnace = HouseSteps.place(ModBlocks.FURNACE_HOUSE);
        // The handler of the north face is used for every insert and extract that follows.
        IItemHandler side = HouseSteps.handler(furnace.getBlockPos(), Direction.NORTH);
        assertFalse(side.insertItem(0, HouseSteps.villager(), false).isEmpty()); // slot 0 not even for a valid villager
        // Coal inserted through the face lands in the fuel slot, both items of it.
        HouseSteps.insert(side, new ItemStack(Items.COAL, 2));
        assertEquals(2, furnace.getItem(FurnaceHouseBlockEntity.FUEL_SLOT).getCount());
        HouseSteps.insert(side, new ItemStack(Items.STICK, 64 * 6)); // sticks are fuel too: they top up slot 1 first
        // Even 384 sticks (64 × 6) never spill into the output slots.
        assertTrue(furnace.getItem(FurnaceHouseBlockEntity.OUTPUT_SLOT_START).isEmpty());
        // A simulated extract from the first input slot returns nothing through this face.
        assertTrue(side.extractItem(FurnaceHouseBlockEntity.INPUT_SLOT_START, 1, true).isEmpty());
        // An iron ingot put into the first output slot can be extracted through the same face.
        furnace.setItem(FurnaceHouseBlockEntity.OUTPUT_SLOT_START, new ItemStack(Items.IRON_INGOT));
        assertEquals(1, side.extractItem(FurnaceHouseBlockEntity.OUTPUT_SLOT_START, 1, false).getCount());

        TestWorld.host();
        BlockPos pos = TestWorld.freshPos();
        // The hopper house is placed as a block state with its OUTPUT property set to UP instead
        // of through HouseSteps.place.
        TestWorld.level().setBlock(pos, ModBlocks.HOPPER_HOUSE.get().defaultBlockState().setValue(MachineHouseBlock.OUTPUT, Direction.UP), Block.UPDATE_ALL);
        IItemHandler out = HouseSteps.handler(pos, Direction.DOWN); // output faces down, input up
        IItemHandler in = HouseSteps.handler(pos, Direction.UP);
        // The output face refuses inserts and the input face accepts them; the input face hands
        // nothing back, while the output face gives out the ingot just inserted through the input
        // face, from slot 0.
        assertFalse(HouseSteps.insert(out, new ItemStack(Items.IRON_INGOT)).isEmpty());
        assertTrue(HouseSteps.insert(in, new ItemStack(Items.IRON_INGOT)).isEmpty());
        assertTrue(in.extractItem(0, 1, true).isEmpty());
        assertEquals(1, out.extractItem(0, 1, false).getCount());
    }

    @Test
    void villagerHouseTransferKeepsRefusedResidentsAndSneakingTakesTheVillagerBack() {
        ChickenHouseBlockEntity house = HouseSteps.place(ModBlocks.CHICKEN_HOUSE);
        ServerPlayer player = TestWorld.player();
        // The held house stack gets two residents, the baby first and then an adult.
        ItemStack baby = PackedVillagerItem.createPresetVillagerStack(ModItems.PACKED_VILLAGER.get(), null, null, true);
        ItemStack held = ObleLixData.createHouseStack(1);
        ObleLixData.addResident(held, baby);
        ObleLixData.addResident(held, HouseSteps.villager());

        // Right-clicking with that stack leaves the house empty, and the held stack still counts
        // both residents.
        TestWorld.rightClick(house.getBlockPos(), held);
        assertFalse(house.hasVillager());
        assertEquals(2, ObleLixData.getCount(player.getMainHandItem())); // the baby went back to the front

        // A stack holding only an adult does fill the house.
        ItemStack adultOnly = ObleLixData.createFilledHouseStack(1, HouseSteps.villager());
        TestWorld.rightClick(house.getBlockPos(), adultOnly);
        assertTrue(house.hasVillager());
        // Sneaking while right-clicking with what the player now holds takes the villager back
        // out; sneaking is switched off again before the checks, and the held stack then counts as
        // many as the adult-only stack's capacity.
        player.setShiftKeyDown(true);
        TestWorld.rightClick(house.getBlockPos(), player.getMainHandItem());
        player.setShiftKeyDown(false);
        assertFalse(house.hasVillager());
        assertEquals(ObleLixData.getCapacity(adultOnly), ObleLixData.getCount(player.getMainHandItem()));
    }

    @Test
    void removingAHouseDropsItsContents() {
        PiglinHouseBlockEntity house = HouseSteps.place(ModBlocks.PIGLIN_HOUSE);
        BlockPos pos = house.getBlockPos();
        // A piglin house with a villager, 7 gold and 3 quartz is replaced by air.
        house.setItem(0, HouseSteps.villager());
        house.setItem(PiglinHouseBlockEntity.GOLD_SLOT_START, new ItemStack(Items.GOLD_INGOT, 7));
        house.setItem(PiglinHouseBlockEntity.OUTPUT_SLOT_START, new ItemStack(Items.QUARTZ, 3));

        TestWorld.level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Drops are searched in the block's box grown by one; three item entities are expected,
        // one per filled slot: the 7 gold, the quartz and the packed villager.
        List<ItemEntity> drops = TestWorld.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1), e -> true);
        assertEquals(3, drops.size());
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.GOLD_INGOT) && e.getItem().getCount() == 7));
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(ModItems.PACKED_VILLAGER.get())));
        // The drops are discarded so that the chest's count below finds only its own drop.
        drops.forEach(ItemEntity::discard);

        // An oak house holding 4 emeralds in slot 26 yields exactly one drop of 4 when removed.
        HouseBlockEntity chest = HouseSteps.place(ModBlocks.OAK_HOUSE);
        chest.setItem(26, new ItemStack(Items.EMERALD, 4));
        TestWorld.level().setBlock(chest.getBlockPos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        List<ItemEntity> chestDrops = TestWorld.level().getEntitiesOfClass(ItemEntity.class, new AABB(chest.getBlockPos()).inflate(1), e -> true);
        assertEquals(1, chestDrops.size());
        assertEquals(4, chestDrops.get(0).getItem().getCount());
    }

    @Test
    void fluidHouseReleasesSourceBlocksBehindItInBackReleaseMode() {
        FluidHouseBlockEntity house = HouseSteps.place(ModBlocks.WATER_HOUSE);
        BlockPos behind = house.getBlockPos().relative(Direction.NORTH); // the house faces south
        // Villagers fill slots 0 and 1.
        house.setItem(0, HouseSteps.villager());
        house.setItem(1, HouseSteps.villager());
        house.cyclePipeMode(); // 0 keep -> 1 release behind

        // After 20 ticks a water block stands behind the house and the tank is empty, since the
        // batch went into the world.
        TestWorld.host().tick(20);
        assertTrue(TestWorld.level().getBlockState(behind).is(Blocks.WATER));
        assertTrue(house.getFluidStack().isEmpty());
        TestWorld.host().tick(20); // the spot is taken now: the tank keeps the next batch
        // The next batch stays in the tank as 1000 units, one bucket's worth.
        assertEquals(1000, house.getFluidStack().getAmount());
    }
}
