/*
 * Tests the work houses and fluid houses by driving them the way pipes and players would. Each
 * test places a house, puts packed villagers and any input in through the item handler of a given
 * face, ticks the shared host, then counts outputs or reads the house's data slots. The working
 * helper is the common setup for the work houses: five villagers through the north face and the
 * input through the top. Shulker tests edit the saved "Progress" value and load it back, so they
 * reach the end of an 18000-tick cycle without ticking through it.
 */
package com.oblelix.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.function.Supplier;

import com.oblelix.TestWorld;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.production.ProductionExtensionRegistry;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** The work houses (iron, farming, shulker, logging) and the fluid houses (water, lava). */
class WorkHousesTest {
    /**
     * 18000 / 5 = 3600 ticks, the one cycle these tests expect from a house holding five
     * villagers; shulker houses do not follow this, as their test notes.
     */
    private static final int FIVE_VILLAGER_CYCLE = 18000 / 5;

    /** Five villagers in through the side, the input (if any) through the top, as pipes would. */
    private static <T extends WorkHouseBlockEntity> T working(Supplier<Block> block, ItemStack input) {
        // The block entity comes back typed as whatever T the caller assigns it to, so each test
        // gets its concrete house class without a cast.
        T house = HouseSteps.place(block);
        IItemHandler side = HouseSteps.handler(house.getBlockPos(), Direction.NORTH);
        // The insert results are not checked here; tests that care about rejected villagers check
        // them on their own.
        for (int i = 0; i < 5; i++) HouseSteps.insert(side, HouseSteps.villager());
        // The input must be taken whole, so a house that refuses it fails here during setup
        // instead of later as a puzzling output count; ItemStack.EMPTY skips the top insert for
        // houses with no input.
        if (!input.isEmpty()) assertTrue(HouseSteps.insert(HouseSteps.handler(house.getBlockPos(), Direction.UP), input).isEmpty());
        return house;
    }

    @Test
    void ironHouseProducesIronIngotsEachCycle() {
        IronHouseBlockEntity house = working(ModBlocks.IRON_HOUSE, ItemStack.EMPTY);
        TestWorld.host().tick(FIVE_VILLAGER_CYCLE);
        int ingots = HouseSteps.count(house, Items.IRON_INGOT);
        // A range of 3 to 5 ingots is accepted after one cycle instead of an exact number.
        assertTrue(ingots >= 3 && ingots <= 5, "iron ingots: " + ingots);
        // Outputs leave through the bottom face.
        assertEquals(ingots, HouseSteps.handler(house.getBlockPos(), Direction.DOWN).extractItem(0, 64, false).getCount());
    }

    @Test
    void farmingHouseGrowsItsInputCrop() {
        // A single cane is the input, so the count below includes it.
        FarmingHouseBlockEntity house = working(ModBlocks.FARMING_HOUSE, new ItemStack(Items.SUGAR_CANE));
        TestWorld.host().tick(FIVE_VILLAGER_CYCLE);
        int cane = HouseSteps.count(house, Items.SUGAR_CANE) - 1; // the input stays
        // After subtracting the input, 2 to 4 grown canes are accepted for one cycle.
        assertTrue(cane >= 2 && cane <= 4, "sugar cane: " + cane);
    }

    /** An extension that makes the shulker house turn input into shulker shells. */
    private static void shellsFrom(Item input) {
        // The test does not unregister the extension, so it stays in the registry after the test
        // ends.
        ProductionExtensionRegistry.registerShulkerProductionExtension(new ProductionExtensionRegistry.ShulkerProductionExtension() {
            @Override
            public Optional<ProductionExtensionRegistry.ShulkerProductionData> getProductionData(ItemStack stack) {
                // It answers only for the chosen item, giving a shell plus an end stone block
                // state; any other stack gets Optional.empty().
                return stack.is(input) ? Optional.of(new ProductionExtensionRegistry.ShulkerProductionData(
                        new ItemStack(Items.SHULKER_SHELL), Blocks.END_STONE.defaultBlockState())) : Optional.empty();
            }
        });
    }

    @Test
    void shulkerHouseMakesWhatAnExtensionNamesOnePerVillager() {
        Item input = HouseSteps.item("end_stone");
        shellsFrom(input);
        ShulkerHouseBlockEntity house = working(ModBlocks.SHULKER_HOUSE, new ItemStack(input));
        // Ten ticks let the house start working before its state is saved and rewritten.
        TestWorld.host().tick(10);
        // Saved 10 ticks before the end of its cycle: shulker cycles keep the full 18000 ticks with
        // any number of villagers and scale the output instead.
        CompoundTag saved = house.saveWithoutMetadata(TestWorld.level().registryAccess());
        // Setting Progress to 17990 puts the house 10 ticks from the end of its cycle.
        saved.putInt("Progress", 18000 - 10);
        house.loadWithComponents(saved, TestWorld.level().registryAccess());
        // 17990 + 9 = 17999, still one tick short, so no shells should exist yet.
        TestWorld.host().tick(9);
        assertEquals(0, HouseSteps.count(house, Items.SHULKER_SHELL));
        TestWorld.host().tick(1);
        // The tenth tick completes the cycle: five villagers give five shells, one per villager.
        assertEquals(5, HouseSteps.count(house, Items.SHULKER_SHELL));
    }

    @Test
    void shulkerHouseMakesNoShellsWithItsDropToggledOff() {
        shellsFrom(Items.CHORUS_FRUIT);
        ShulkerHouseBlockEntity house = working(ModBlocks.SHULKER_HOUSE, new ItemStack(Items.CHORUS_FRUIT));
        // Button 0 is the drop toggle; clicking it once turns shell output off.
        HouseSteps.clickButton(house.getBlockPos(), 0);
        CompoundTag saved = house.saveWithoutMetadata(TestWorld.level().registryAccess());
        // Progress 17999 plus two ticks crosses the cycle end, so shells would show up here if the
        // toggle were ignored.
        saved.putInt("Progress", 18000 - 1);
        house.loadWithComponents(saved, TestWorld.level().registryAccess());
        TestWorld.host().tick(2);
        assertEquals(0, HouseSteps.count(house, Items.SHULKER_SHELL));
    }

    @Test
    void loggingHouseGrowsATreeFromItsInput() {
        LoggingHouseBlockEntity house = working(ModBlocks.LOGGING_HOUSE, new ItemStack(Items.BROWN_MUSHROOM));
        TestWorld.host().tick(FIVE_VILLAGER_CYCLE);
        int stems = HouseSteps.count(house, Items.MUSHROOM_STEM);
        int caps = HouseSteps.count(house, Items.BROWN_MUSHROOM_BLOCK);
        // A brown mushroom input is expected to yield 2 to 4 stems and 3 to 7 brown cap blocks in
        // one cycle.
        assertTrue(stems >= 2 && stems <= 4 && caps >= 3 && caps <= 7, stems + " stems, " + caps + " caps");
    }

    @Test
    void waterHouseFillsTheBucketInItsBucketSlot() {
        // Water houses run with fewer villagers; two are enough here.
        FluidHouseBlockEntity house = HouseSteps.place(ModBlocks.WATER_HOUSE);
        IItemHandler side = HouseSteps.handler(house.getBlockPos(), Direction.NORTH);
        HouseSteps.insert(side, HouseSteps.villager());
        HouseSteps.insert(side, HouseSteps.villager());
        IItemHandler bottom = HouseSteps.handler(house.getBlockPos(), Direction.DOWN);
        // The bottom face takes an empty bucket into the bucket slot.
        assertTrue(HouseSteps.insert(bottom, new ItemStack(Items.BUCKET)).isEmpty());

        TestWorld.host().tick(21); // one 20-tick batch of 2 x 500 mB, then the bucket is filled
        // Taking from slot 0 of the bottom face gets the filled bucket back out.
        assertTrue(bottom.extractItem(0, 1, false).is(Items.WATER_BUCKET));
    }

    @Test
    void waterHouseBucketSlotTakesOneBucketFromAPipe() {
        FluidHouseBlockEntity house = HouseSteps.place(ModBlocks.WATER_HOUSE);
        // setItem fills the villager slots directly and bypasses the side handler's checks.
        house.setItem(0, HouseSteps.villager());
        house.setItem(1, HouseSteps.villager());
        IItemHandler bottom = HouseSteps.handler(house.getBlockPos(), Direction.DOWN);
        // Of four buckets offered, one is taken and three come back, so the bucket slot holds a
        // single bucket.
        assertEquals(3, HouseSteps.insert(bottom, new ItemStack(Items.BUCKET, 4)).getCount());
        // A second bucket is turned away while the slot is taken.
        assertFalse(HouseSteps.insert(bottom, new ItemStack(Items.BUCKET)).isEmpty());

        TestWorld.host().tick(21);
        assertTrue(bottom.extractItem(0, 1, false).is(Items.WATER_BUCKET));
    }

    @Test
    void lavaHouseTankIsDrainedButNeverFilledThroughItsFluidHandler() {
        FluidHouseBlockEntity house = HouseSteps.place(ModBlocks.LAVA_HOUSE);
        // setItem fills slots 0 to 4, one villager each.
        for (int i = 0; i < 5; i++) house.setItem(i, HouseSteps.villager());
        TestWorld.host().tick(20); // 5 x 200 mB
        // The fluid handler is read from the top face.
        IFluidHandler fluids = TestWorld.level().getCapability(Capabilities.FluidHandler.BLOCK, house.getBlockPos(), Direction.UP);

        // fill returns 0, meaning none of the offered lava was taken.
        assertEquals(0, fluids.fill(new FluidStack(Fluids.LAVA, 500), IFluidHandler.FluidAction.EXECUTE));
        FluidStack drained = fluids.drain(1000, IFluidHandler.FluidAction.EXECUTE);
        // The 1000 mB made in 20 ticks drains out whole, which leaves the tank empty afterwards.
        assertEquals(1000, drained.getAmount());
        assertTrue(drained.getFluid() == Fluids.LAVA);
        assertTrue(fluids.getFluidInTank(0).isEmpty());
    }

    @Test
    void redstonePausesAWorkHouseAndKeepsItsProgress() {
        IronHouseBlockEntity house = working(ModBlocks.IRON_HOUSE, ItemStack.EMPTY);
        BlockPos pos = house.getBlockPos();
        TestWorld.host().tick(100);
        // Data slot 0 is the cycle progress, one point per tick: 100 ticks give 100.
        assertEquals(100, house.getData().get(0));
        // Powering the house must freeze progress at 100 for the next 50 ticks.
        HouseSteps.power(pos, true);
        TestWorld.host().tick(50);
        assertEquals(100, house.getData().get(0));
        HouseSteps.power(pos, false);
        TestWorld.host().tick(50);
        // Progress picks up from 100 rather than starting over, so 50 more ticks give 150.
        assertEquals(150, house.getData().get(0));
    }

    @Test
    void fullOutputsHoldTheCycleAndUnknownInputIsMarkedUnsupported() {
        IronHouseBlockEntity iron = working(ModBlocks.IRON_HOUSE, ItemStack.EMPTY);
        // Every output slot, from OUTPUT_SLOT_START up to INPUT_SLOT_START, gets a full stack of
        // sticks, which leaves no room for ingots.
        for (int i = WorkHouseBlockEntity.OUTPUT_SLOT_START; i < WorkHouseBlockEntity.INPUT_SLOT_START; i++) {
            iron.setItem(i, new ItemStack(Items.STICK, 64));
        }
        TestWorld.host().tick(FIVE_VILLAGER_CYCLE);
        // With no room for the result, progress stays at 0 for the whole cycle.
        assertEquals(0, iron.getData().get(0));
        assertEquals(0, HouseSteps.count(iron, Items.IRON_INGOT));

        // Sticks are not a crop the farming house knows.
        FarmingHouseBlockEntity farm = working(ModBlocks.FARMING_HOUSE, new ItemStack(Items.STICK));
        TestWorld.host().tick(10);
        // Data slot 2 carries the status, and progress in slot 0 stays at 0.
        assertEquals(WorkHouseBlockEntity.STATUS_UNSUPPORTED, farm.getData().get(2));
        assertEquals(0, farm.getData().get(0));
    }

    @Test
    void automationPutsOnlyAdultVillagersInAndTakesOnlyOutputsOut() {
        IronHouseBlockEntity house = HouseSteps.place(ModBlocks.IRON_HOUSE);
        IItemHandler side = HouseSteps.handler(house.getBlockPos(), Direction.NORTH);
        // The stack built with the last flag set to true is kept as the baby the test rejects.
        ItemStack baby = PackedVillagerItem.createPresetVillagerStack(ModItems.PACKED_VILLAGER.get(), null, null, true);
        assertFalse(HouseSteps.insert(side, baby).isEmpty());
        assertFalse(HouseSteps.insert(side, new ItemStack(ModItems.PACKED_VILLAGER.get())).isEmpty()); // no villager data
        assertTrue(HouseSteps.insert(side, HouseSteps.villager()).isEmpty());
        // A simulated pull from the side returns nothing, so villagers cannot be taken back out by
        // automation.
        assertTrue(side.extractItem(0, 1, true).isEmpty());

        house.setItem(WorkHouseBlockEntity.OUTPUT_SLOT_START, new ItemStack(Items.IRON_INGOT, 3));
        IItemHandler bottom = HouseSteps.handler(house.getBlockPos(), Direction.DOWN);
        // The bottom handler exposes exactly the output slots.
        assertEquals(WorkHouseBlockEntity.OUTPUT_SLOT_COUNT, bottom.getSlots());
        // The bottom face refuses inserts, even of the item the house makes.
        assertFalse(HouseSteps.insert(bottom, new ItemStack(Items.IRON_INGOT)).isEmpty());
        // The three ingots placed in the first output slot come out whole through the bottom.
        assertEquals(3, bottom.extractItem(0, 64, false).getCount());
    }
}
