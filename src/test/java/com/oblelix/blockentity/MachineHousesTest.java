/*
 * Machine houses that work on items and blocks are checked here by feeding them through their item
 * handlers or slots, ticking the host world, and counting what ends up in their slots or in the
 * world. Vanilla recipes, loot tables and the water fluid tag are added first where a test needs
 * them, since the run does not load that data. HouseSteps.addRecipe returns early for a key
 * already present, so whichever test runs first registers a shared recipe such as minecraft:stone
 * and later ones reuse it. Each house comes from HouseSteps.place, and the block and world tests
 * use its south face as the front.
 */
package com.oblelix.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** The machine houses that work on items and blocks: furnace, placer, breaker, craft, dismantling, fishing. */
class MachineHousesTest {
    /**
     * One coal and a stack of three cobblestone go in through the north face; the asserts expect
     * two stone and one cobblestone left after 400 ticks of a 200-tick recipe, with the coal used
     * up.
     */
    @Test
    void furnaceHouseSmeltsEveryInputSlotPerCycle() {
        Item cobblestone = HouseSteps.item("cobblestone");
        Item stone = HouseSteps.item("stone");
        HouseSteps.addRecipe("minecraft:stone", "{\"type\":\"minecraft:smelting\",\"ingredient\":{\"item\":\"minecraft:cobblestone\"},"
                + "\"result\":{\"id\":\"minecraft:stone\"},\"cookingtime\":200}");
        FurnaceHouseBlockEntity house = HouseSteps.place(ModBlocks.FURNACE_HOUSE);
        house.setItem(0, HouseSteps.villager());
        IItemHandler side = HouseSteps.handler(house.getBlockPos(), Direction.NORTH);
        assertTrue(HouseSteps.insert(side, new ItemStack(Items.COAL)).isEmpty());
        assertTrue(HouseSteps.insert(side, new ItemStack(cobblestone, 3)).isEmpty());

        TestWorld.host().tick(400);
        assertEquals(2, HouseSteps.count(house, stone));
        assertEquals(1, HouseSteps.count(house, cobblestone));
        assertEquals(0, HouseSteps.count(house, Items.COAL));
    }

    /**
     * The lava bucket is burnt as fuel on the first tick and its empty bucket is left in the house
     * in its place.
     */
    @Test
    void furnaceHouseLeavesTheEmptyBucketOfABurntLavaBucket() {
        Item cobblestone = HouseSteps.item("cobblestone");
        HouseSteps.addRecipe("minecraft:stone", "{\"type\":\"minecraft:smelting\",\"ingredient\":{\"item\":\"minecraft:cobblestone\"},"
                + "\"result\":{\"id\":\"minecraft:stone\"},\"cookingtime\":200}");
        FurnaceHouseBlockEntity house = HouseSteps.place(ModBlocks.FURNACE_HOUSE);
        house.setItem(0, HouseSteps.villager());
        IItemHandler side = HouseSteps.handler(house.getBlockPos(), Direction.NORTH);
        assertTrue(HouseSteps.insert(side, new ItemStack(Items.LAVA_BUCKET)).isEmpty());
        assertTrue(HouseSteps.insert(side, new ItemStack(cobblestone)).isEmpty());

        TestWorld.host().tick(1);
        assertEquals(0, HouseSteps.count(house, Items.LAVA_BUCKET));
        assertEquals(1, HouseSteps.count(house, Items.BUCKET));
    }

    @Test
    void placerHousePlacesABlockOnARisingRedstoneEdge() {
        PlacerHouseBlockEntity house = HouseSteps.place(ModBlocks.PLACER_HOUSE);
        BlockPos pos = house.getBlockPos();
        house.setItem(0, HouseSteps.villager());
        assertTrue(HouseSteps.insert(HouseSteps.handler(pos, Direction.UP), new ItemStack(HouseSteps.item("dirt"), 1)).isEmpty());

        // Five unpowered ticks place nothing, so the dirt is placed only on the tick after the
        // redstone block goes under the house.
        TestWorld.host().tick(5);
        assertTrue(TestWorld.level().getBlockState(pos.relative(Direction.SOUTH)).isAir());
        HouseSteps.power(pos, true);
        TestWorld.host().tick(1);
        assertTrue(TestWorld.level().getBlockState(pos.relative(Direction.SOUTH)).is(Blocks.DIRT));
        assertTrue(house.getItem(PlacerHouseBlockEntity.PLACE_SLOT_START).isEmpty());
    }

    @Test
    void breakerHouseBreaksTheBlockInFrontIntoItsOutputs() {
        // The loot table makes dirt drop itself; without it breaking the block would yield nothing
        // to count.
        HouseSteps.addLootTable("minecraft:blocks/dirt", "{\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:dirt\"}]}]}");
        BreakerHouseBlockEntity house = HouseSteps.place(ModBlocks.BREAKER_HOUSE);
        BlockPos front = house.getBlockPos().relative(Direction.SOUTH);
        TestWorld.level().setBlock(front, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        house.setItem(0, HouseSteps.villager());

        // Progress per tick is 1 / 0.5 / 100 = 0.02, so the block needs 50 ticks: still there
        // after 49, gone after 51.
        TestWorld.host().tick(49); // bare hand on hardness 0.5: 1 / 0.5 / 100 per tick
        assertTrue(TestWorld.level().getBlockState(front).is(Blocks.DIRT));
        TestWorld.host().tick(2);
        assertTrue(TestWorld.level().getBlockState(front).isAir());
        // The drop is taken out through the bottom face, with slot 0 holding exactly one dirt.
        assertEquals(1, HouseSteps.handler(house.getBlockPos(), Direction.DOWN).extractItem(0, 64, false).getCount());
    }

    @Test
    void craftHouseCraftsTheChosenResultFromItsGrid() {
        Item log = HouseSteps.item("oak_log");
        Item stripped = HouseSteps.item("stripped_oak_log");
        CraftHouseBlockEntity house = HouseSteps.place(ModBlocks.CRAFT_HOUSE);
        house.setItem(0, HouseSteps.villager());
        // The recipe stack picks which result to craft; the asserts expect the log used, one
        // stripped log made and the plane kept.
        house.setRecipeStack(new ItemStack(stripped)); // the mod's plane_stripping recipe
        IItemHandler handler = HouseSteps.handler(house.getBlockPos(), Direction.UP);
        assertTrue(HouseSteps.insert(handler, new ItemStack(ModItems.PLANE.get())).isEmpty());
        assertTrue(HouseSteps.insert(handler, new ItemStack(log)).isEmpty());

        TestWorld.host().tick(60);
        assertEquals(1, HouseSteps.count(house, stripped));
        assertEquals(0, HouseSteps.count(house, log));
        assertEquals(1, HouseSteps.count(house, ModItems.PLANE.get())); // the plane comes back
    }

    @Test
    void craftHouseReturnsEachRemainderToItsOwnGridCell() {
        HouseSteps.addRecipe("oblelix_test:milk_bread", "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"SM\",\"EM\"],\"key\":{"
                + "\"S\":{\"item\":\"minecraft:sugar\"},\"E\":{\"item\":\"minecraft:egg\"},\"M\":{\"item\":\"minecraft:milk_bucket\"}},"
                + "\"result\":{\"id\":\"minecraft:bread\"}}");
        CraftHouseBlockEntity house = HouseSteps.place(ModBlocks.CRAFT_HOUSE);
        house.setItem(0, HouseSteps.villager());
        house.setRecipeStack(new ItemStack(Items.BREAD));
        // The pattern SM/EM puts sugar and milk in the top row and egg and milk in the second row.
        int grid = CraftHouseBlockEntity.CRAFT_SLOT_START; // a 2x2 pattern fills cells 0, 1, 3 and 4 of the 3x3 grid
        house.setItem(grid, new ItemStack(Items.SUGAR));
        house.setItem(grid + 1, new ItemStack(Items.MILK_BUCKET));
        house.setItem(grid + 3, new ItemStack(Items.EGG));
        house.setItem(grid + 4, new ItemStack(Items.MILK_BUCKET));

        TestWorld.host().tick(60);
        assertEquals(1, HouseSteps.count(house, Items.BREAD));
        // Each milk bucket's empty bucket stays in the cell its milk came from, while the egg's
        // cell is left empty.
        assertTrue(house.getItem(grid + 1).is(Items.BUCKET));
        assertTrue(house.getItem(grid + 3).isEmpty());
        assertTrue(house.getItem(grid + 4).is(Items.BUCKET));
    }

    @Test
    void craftHouseWaitsWhileTheOutputHasNoRoomForTheRemainderAndTheResult() {
        HouseSteps.addRecipe("minecraft:sugar_from_honey_bottle", "{\"type\":\"minecraft:crafting_shapeless\","
                + "\"ingredients\":[{\"item\":\"minecraft:honey_bottle\"}],\"result\":{\"id\":\"minecraft:sugar\",\"count\":3}}");
        CraftHouseBlockEntity house = HouseSteps.place(ModBlocks.CRAFT_HOUSE);
        house.setItem(0, HouseSteps.villager());
        house.setRecipeStack(new ItemStack(Items.SUGAR));
        house.setItem(CraftHouseBlockEntity.CRAFT_SLOT_START, new ItemStack(Items.HONEY_BOTTLE, 2));
        Item dirt = HouseSteps.item("dirt");
        // Fills every output slot but one with full dirt stacks.
        for (int i = 0; i < CraftHouseBlockEntity.OUTPUT_SLOT_COUNT - 1; i++) {
            house.setItem(CraftHouseBlockEntity.OUTPUT_SLOT_START + i, new ItemStack(dirt, 64));
        }

        // The crafting would give three sugar and a glass bottle, which need two free slots, so
        // nothing is crafted and both honey bottles stay.
        TestWorld.host().tick(60); // one free output slot: the glass bottle would take it and the sugar be lost
        assertEquals(2, HouseSteps.count(house, Items.HONEY_BOTTLE));
        assertEquals(0, HouseSteps.count(house, Items.GLASS_BOTTLE));
    }

    @Test
    void dismantlingHouseTakesCraftedItemsApartIntoTheirGridCells() {
        Item planks = HouseSteps.item("oak_planks");
        HouseSteps.addRecipe("minecraft:chest", "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"###\",\"# #\",\"###\"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:chest\"}}");
        DismantlingHouseBlockEntity house = HouseSteps.place(ModBlocks.DISMANTLING_HOUSE);
        house.setItem(0, HouseSteps.villager());
        assertTrue(HouseSteps.insert(HouseSteps.handler(house.getBlockPos(), Direction.UP), new ItemStack(Items.CHEST, 8)).isEmpty());

        // Eight chests at DISMANTLE_TICKS each leaves time to take all eight apart.
        TestWorld.host().tick(8 * DismantlingHouseBlockEntity.DISMANTLE_TICKS);
        assertEquals(0, HouseSteps.count(house, Items.CHEST));
        // Any one chest may return no planks, so the test asks only for more than zero.
        assertTrue(HouseSteps.count(house, planks) > 0); // each cell comes back with a 1-in-4 chance
        assertTrue(house.getItem(DismantlingHouseBlockEntity.RESULT_SLOT_START + 4).isEmpty()); // the chest's empty centre
    }

    @Test
    void fishingHouseCatchesFromTheWaterInFrontWhilePowered() {
        // The fluid tag is bound by hand so that the placed water counts as water for the house.
        BuiltInRegistries.FLUID.bindTag(FluidTags.WATER, List.of(BuiltInRegistries.FLUID.wrapAsHolder(Fluids.WATER),
                BuiltInRegistries.FLUID.wrapAsHolder(Fluids.FLOWING_WATER)));
        HouseSteps.addLootTable("minecraft:gameplay/fishing", "{\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:cod\"}]}]}");
        FishingHouseBlockEntity house = HouseSteps.place(ModBlocks.FISHING_HOUSE);
        BlockPos pos = house.getBlockPos();
        // The water sits two blocks south of the house.
        TestWorld.level().setBlock(pos.relative(Direction.SOUTH, 2), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        house.setItem(0, HouseSteps.villager());

        // 2500 unpowered ticks is longer than the longest wait for a catch, yet no cod arrives.
        TestWorld.host().tick(2500);
        assertEquals(0, HouseSteps.count(house, Items.COD)); // unpowered: no line is cast
        HouseSteps.power(pos, true);
        // 2401 ticks is one past the longest wait, so at least one catch must have come in.
        TestWorld.host().tick(2401); // each cast waits 400 to 2400 ticks
        assertTrue(house.isFishing());
        assertTrue(HouseSteps.count(house, Items.COD) >= 1);
    }

    @Test
    void fishingHouseKeepsACatchOfTwoStacksWholeWhenOnlyOneSlotIsFree() {
        BuiltInRegistries.FLUID.bindTag(FluidTags.WATER, List.of(BuiltInRegistries.FLUID.wrapAsHolder(Fluids.WATER),
                BuiltInRegistries.FLUID.wrapAsHolder(Fluids.FLOWING_WATER)));
        // Two pools make each catch one cod and one salmon, which need two free slots.
        HouseSteps.addLootTable("minecraft:gameplay/fishing", "{\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:cod\"}]},"
                + "{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:salmon\"}]}]}");
        FishingHouseBlockEntity house = HouseSteps.place(ModBlocks.FISHING_HOUSE);
        BlockPos pos = house.getBlockPos();
        TestWorld.level().setBlock(pos.relative(Direction.SOUTH, 2), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        Item dirt = HouseSteps.item("dirt");
        // All product slots but the last are full, leaving one free slot for a two-stack catch.
        for (int i = 0; i < FishingHouseBlockEntity.PRODUCT_SLOT_COUNT - 1; i++) {
            house.setItem(FishingHouseBlockEntity.PRODUCT_SLOT_START + i, new ItemStack(dirt, 64));
        }
        house.setItem(0, HouseSteps.villager());
        HouseSteps.power(pos, true);

        TestWorld.host().tick(2401); // each cast waits 400 to 2400 ticks
        // The cod alone would fit, but the catch is kept whole, so neither fish is added.
        assertEquals(0, HouseSteps.count(house, Items.COD)); // the salmon would not fit, so nothing is added
        assertEquals(0, HouseSteps.count(house, Items.SALMON));
    }
}
