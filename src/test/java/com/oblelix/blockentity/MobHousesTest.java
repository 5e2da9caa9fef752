/*
 * Checks the mob-handling house block entities: spawning from eggs, feeding animals, raising a
 * villager child, drawing or pushing mobs, striking a remembered mob and watching the block in
 * front for redstone output. Each test places a house at a fresh position with a villager in slot
 * 0, spawns mobs or stocks food and eggs, drives server ticks and then reads entity state, slot
 * contents, container data or neighbour signals. Several houses take a memory item built from a
 * spawned mob, and that item is what picks their target among mobs standing at the same spot.
 * Redstone power is used both as a pause and as a reset of progress.
 */
package com.oblelix.blockentity;

import static com.oblelix.blockentity.HouseSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.oblelix.TestWorld;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MobHousesTest {
    @BeforeAll
    static void start() {
        TestWorld.host();
    }

    @Test
    void spawnerHouseSpawnsAWaveFromItsEggOnceTheIntervalIsFull() {
        BlockPos pos = TestWorld.freshPos();
        SpawnerHouseBlockEntity house = TestWorld.place(pos, ModBlocks.SPAWNER_HOUSE.get());
        house.setItem(0, villager());
        // Five eggs are put into the egg slot.
        house.setItem(SpawnerHouseBlockEntity.EGG_SLOT, new ItemStack(Items.VILLAGER_SPAWN_EGG, 5));
        house.clickButton(0); // speed 400 -> 200 ticks
        house.clickButton(3); // ignore players
        // After the buttons are clicked, the slot holds one egg of the five.
        assertEquals(1, house.getItem(SpawnerHouseBlockEntity.EGG_SLOT).getCount());
        // Spawned villagers are looked for in a box reaching three blocks around the house.
        AABB around = new AABB(pos).inflate(3);

        // One tick short of the 200-tick interval, the house is running and nothing has spawned
        // yet.
        TestWorld.host().tick(199);
        assertTrue(house.isRunning());
        assertTrue(TestWorld.level().getEntitiesOfClass(Villager.class, around).isEmpty());
        // The 200th tick releases the wave.
        TestWorld.host().tick(1);
        List<Villager> wave = TestWorld.level().getEntitiesOfClass(Villager.class, around);
        assertTrue(wave.size() >= 2 && wave.size() <= 3, "amount mode 1 spawns 2..3, got " + wave.size());
        // Each villager of the wave is persistent and stands on top of the house, one block above
        // pos.
        assertTrue(wave.stream().allMatch(v -> v.isPersistenceRequired() && v.getY() == pos.getY() + 1.0));
    }

    @Test
    void spawnerHouseModesWrapAndAnyMissingConditionResetsProgress() {
        BlockPos pos = TestWorld.freshPos();
        SpawnerHouseBlockEntity house = TestWorld.place(pos, ModBlocks.SPAWNER_HOUSE.get());
        house.setItem(0, villager());
        house.setItem(SpawnerHouseBlockEntity.EGG_SLOT, new ItemStack(Items.VILLAGER_SPAWN_EGG));
        // Button 3 makes the house ignore players, so no player needs to be nearby for progress.
        house.clickButton(3);
        TestWorld.host().tick(50);
        // Progress counts one per tick: 50 after 50 ticks.
        assertEquals(50, house.getData().get(0));
        // Powering the block takes away a condition: progress drops to 0 and the house stops
        // running.
        power(pos, true);
        TestWorld.host().tick(1);
        assertEquals(0, house.getData().get(0));
        assertFalse(house.isRunning());

        // A standalone house has three amount modes: 1 -> 2 -> 0; the menu wraps negatives.
        house.clickButton(1);
        house.clickButton(1);
        // Data slot 3 holds the amount mode.
        assertEquals(0, house.getData().get(3));
        // Setting -1 through the menu data wraps it modulo three, which reads back as 2.
        house.getData().set(3, -1);
        assertEquals(2, house.getData().get(3));
    }

    @Test
    void feedingHouseFeedsAdultAnimalsUpToItsDailyLimit() {
        // The chicken food tag is bound by hand to melon seeds so that chickens in the test world
        // have a food to accept.
        BuiltInRegistries.ITEM.bindTag(ItemTags.CHICKEN_FOOD, List.of(Items.MELON_SEEDS.builtInRegistryHolder()));
        // Day time 1000 fixes the current day, which the daily count is tied to.
        TestWorld.level().setDayTime(1000);
        BlockPos pos = TestWorld.freshPos();
        FeedingHouseBlockEntity house = TestWorld.place(pos, ModBlocks.FEEDING_HOUSE.get());
        house.setItem(0, villager());
        house.setItem(FeedingHouseBlockEntity.FOOD_SLOT_START, new ItemStack(Items.MELON_SEEDS, 5));
        // Three adult chickens stand about a block off three sides of the house.
        List<Chicken> chickens = List.of(
                TestWorld.spawn(EntityType.CHICKEN, pos.getX() - 0.5, pos.getY(), pos.getZ() + 0.5),
                TestWorld.spawn(EntityType.CHICKEN, pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5),
                TestWorld.spawn(EntityType.CHICKEN, pos.getX() + 0.5, pos.getY(), pos.getZ() - 0.5));

        // In 20 ticks two chickens are fed: data slot 3 counts feedings and stops at the limit of
        // 2, using two seeds, 5 - 2 = 3.
        TestWorld.host().tick(20);
        assertEquals(2, house.getData().get(3));
        assertEquals(3, house.getItem(FeedingHouseBlockEntity.FOOD_SLOT_START).getCount());
        // A fed chicken is in love and carries FED_BY_HOUSE_TAG in its persistent data; the third
        // chicken has neither.
        assertEquals(2, chickens.stream().filter(c -> !c.canFallInLove()
                && c.getPersistentData().getBoolean(FeedingHouseBlockEntity.FED_BY_HOUSE_TAG)).count());
    }

    @Test
    void feedingHouseWaitsAFullGameDayPerAnimalButResetsItsCountOnANewDay() {
        BuiltInRegistries.ITEM.bindTag(ItemTags.CHICKEN_FOOD, List.of(Items.MELON_SEEDS.builtInRegistryHolder()));
        TestWorld.level().setDayTime(1000);
        BlockPos pos = TestWorld.freshPos();
        FeedingHouseBlockEntity house = TestWorld.place(pos, ModBlocks.FEEDING_HOUSE.get());
        house.setItem(0, villager());
        house.setItem(FeedingHouseBlockEntity.FOOD_SLOT_START, new ItemStack(Items.MELON_SEEDS, 5));
        Chicken chicken = TestWorld.spawn(EntityType.CHICKEN, pos.getX() - 0.5, pos.getY(), pos.getZ() + 0.5);
        TestWorld.host().tick(20);
        // One chicken means one feeding today.
        assertEquals(1, house.getData().get(3));

        // Next day by the clock: the count resets, yet the chicken, out of love after 600 ticks,
        // still waits for its 24000 game ticks.
        TestWorld.host().tick(600);
        // The day clock jumps a whole day ahead while game ticks advance by only 620 in all.
        TestWorld.level().setDayTime(TestWorld.level().getDayTime() + 24000);
        TestWorld.host().tick(20);
        // The chicken could breed again but is not fed, because 24000 game ticks have not passed
        // for it; the seeds stay at 5 - 1 = 4.
        assertTrue(chicken.canFallInLove());
        // The new day on the clock resets the daily count to 0.
        assertEquals(0, house.getData().get(3));
        assertEquals(4, house.getItem(FeedingHouseBlockEntity.FOOD_SLOT_START).getCount());
    }

    @Test
    void familyHouseTurnsBreadIntoAGrowingChild() {
        BlockPos pos = TestWorld.freshPos();
        FamilyHouseBlockEntity house = TestWorld.place(pos, ModBlocks.FAMILY_HOUSE.get());
        house.setItem(0, villager());
        // A second villager goes into its own slot besides the one in slot 0.
        house.setItem(FamilyHouseBlockEntity.SECOND_VILLAGER_SLOT, villager());
        house.setItem(FamilyHouseBlockEntity.FOOD_SLOT_START, new ItemStack(Items.BREAD, 5));
        house.setItem(FamilyHouseBlockEntity.FOOD_SLOT_START + 1, new ItemStack(Items.POTATO, 11));

        // 6000 ticks are enough for one child.
        TestWorld.host().tick(6000);
        ItemStack child = house.getItem(FamilyHouseBlockEntity.CHILD_SLOT_START);
        assertTrue(FamilyHouseBlockEntity.isChildVillagerStack(child));
        CompoundTag childTag = PackedVillagerItem.getVillagerData(child);
        // -24000 + 1 is a baby age that has already grown by one tick.
        assertEquals(-24000 + 1, childTag.getInt("Age"));
        assertEquals("minecraft:farmer", PackedVillagerItem.getProfessionId(childTag));
        // Bread paid one portion of 3; 11 potatoes are short of a portion of 12 and stay.
        assertEquals(2, house.getItem(FamilyHouseBlockEntity.FOOD_SLOT_START).getCount());
        assertEquals(11, house.getItem(FamilyHouseBlockEntity.FOOD_SLOT_START + 1).getCount());
        // Progress data slot 1 is back at 0 after the child is made, and it still reads 0 one tick
        // later.
        assertEquals(0, house.getData().get(1));
        TestWorld.host().tick(1);
        assertEquals(0, house.getData().get(1));
    }

    @Test
    void catHouseDrawsOnlyTheRememberedMobTowardItself() {
        BlockPos pos = TestWorld.freshPos();
        CatHouseBlockEntity house = TestWorld.place(pos, ModBlocks.CAT_HOUSE.get());
        // The sheep stands six blocks east and the zombie five blocks west, both spawned before
        // the house gets its villager.
        Sheep sheep = TestWorld.spawn(EntityType.SHEEP, pos.getX() + 6.5, pos.getY(), pos.getZ() + 0.5);
        Zombie zombie = TestWorld.spawn(EntityType.ZOMBIE, pos.getX() - 5.5, pos.getY(), pos.getZ() + 0.5);
        house.setItem(0, villager());
        // A memory of the sheep makes it the only mob the house acts on.
        house.setItem(CatHouseBlockEntity.EGG_SLOT, memoryOf(sheep));

        TestWorld.host().tick(20);
        // The sheep has moved west, toward the house.
        assertTrue(sheep.getX() < pos.getX() + 6.0, "sheep moved toward the house: " + sheep.getX());
        // The zombie's x is exactly unchanged: it was not drawn at all.
        assertEquals(pos.getX() - 5.5, zombie.getX());

        // Repel mode sends it away again; the adults-only age mode still matches an adult.
        house.toggleFriendly();
        house.cycleAgeMode();
        // The sheep's position before repelling, to compare after 20 more ticks.
        double before = sheep.getX();
        TestWorld.host().tick(20);
        assertTrue(sheep.getX() > before);
    }

    @Test
    void pillagerHouseStrikesTheRememberedMobInFrontWithItsWeapon() {
        BlockPos pos = TestWorld.freshPos();
        PillagerHouseBlockEntity house = TestWorld.place(pos, ModBlocks.PILLAGER_HOUSE.get());
        double x = pos.getX() + 0.5, z = pos.getZ() + 1.5; // the block in front (south)
        // Both mobs share the block in front, so only the memory decides which one is hit.
        Sheep sheep = TestWorld.spawn(EntityType.SHEEP, x, pos.getY(), z);
        Zombie zombie = TestWorld.spawn(EntityType.ZOMBIE, x, pos.getY(), z);
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        house.setItem(PillagerHouseBlockEntity.WEAPON_SLOT, sword);
        house.setItem(PillagerHouseBlockEntity.MEMORY_SLOT, memoryOf(zombie));
        // With no villager yet, five ticks pass without a hit.
        TestWorld.host().tick(5);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());

        house.setItem(0, villager());
        TestWorld.host().tick(1);
        // 1 plus the sword's +5 attack damage; its attack speed modifier is no part of the hit.
        float hit = 1.0F + 5.0F;
        assertEquals(zombie.getMaxHealth() - hit, zombie.getHealth(), 1e-4);
        assertEquals(sheep.getMaxHealth(), sheep.getHealth());
        // One hit costs the sword one point of durability.
        assertEquals(1, house.getItem(PillagerHouseBlockEntity.WEAPON_SLOT).getDamageValue());
        // No second hit comes within the next 20 ticks.
        TestWorld.host().tick(20);
        assertEquals(zombie.getMaxHealth() - hit, zombie.getHealth(), 1e-4);
        // The 21st tick after the first hit strikes again, so hits come 21 ticks apart.
        TestWorld.host().tick(1);
        assertEquals(zombie.getMaxHealth() - 2 * hit, zombie.getHealth(), 1e-4);
    }

    @Test
    void breezeHousePushesMobsAlongItsFacingUpToTheFirstFullBlock() {
        BlockPos pos = TestWorld.freshPos();
        BreezeHouseBlockEntity house = TestWorld.place(pos, ModBlocks.BREEZE_HOUSE.get());
        // A stone block four blocks south of the house ends the wind.
        TestWorld.level().setBlock(pos.relative(Direction.SOUTH, 4), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // This zombie stands inside the wind at z + 2.5; the other stands beyond the stone at z +
        // 5.5.
        Zombie inWind = TestWorld.spawn(EntityType.ZOMBIE, pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        Zombie pastWall = TestWorld.spawn(EntityType.ZOMBIE, pos.getX() + 0.5, pos.getY(), pos.getZ() + 5.5);
        house.setItem(0, villager());

        TestWorld.host().tick(1);
        // The push is 0.035 plus 0.014 per strength level; at level 4 that is 0.035 + 0.056 =
        // 0.091.
        double force = 0.035 + 4 * 0.014;
        assertEquals(force, inWind.getDeltaMovement().z, 1e-9);
        // Beyond the stone, the zombie gets no push at all.
        assertEquals(0.0, pastWall.getDeltaMovement().z);

        house.clickButton(BreezeHouseBlockEntity.MODE_BUTTON); // headwind
        house.clickButton(BreezeHouseBlockEntity.STRENGTH_UP_BUTTON);
        TestWorld.host().tick(1);
        // Headwind at strength 5 subtracts 0.035 + 0.070 = 0.105 from the 0.091 still carried, for
        // a net -0.014.
        assertEquals(force - (0.035 + 5 * 0.014), inWind.getDeltaMovement().z, 1e-9);

        // Powering the block pauses the wind: the velocity read after one tick stays the same
        // through three more.
        power(pos, true);
        TestWorld.host().tick(1);
        double paused = inWind.getDeltaMovement().z;
        TestWorld.host().tick(3);
        assertEquals(paused, inWind.getDeltaMovement().z);
    }

    @Test
    void observerHouseSignalsWhileTheRememberedMobStandsInFront() {
        BlockPos pos = TestWorld.freshPos();
        ObserverHouseBlockEntity house = TestWorld.place(pos, ModBlocks.OBSERVER_HOUSE.get());
        // The remembered sheep starts eight blocks south, far from the watched block.
        Sheep sheep = TestWorld.spawn(EntityType.SHEEP, pos.getX() + 0.5, pos.getY(), pos.getZ() + 8.5);
        house.setItem(0, villager());
        house.setItem(ObserverHouseBlockEntity.MEMORY_SLOT, memoryOf(sheep));
        // A zombie stands in front, but it is not the remembered mob, so there is no signal.
        TestWorld.spawn(EntityType.ZOMBIE, pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5);
        TestWorld.host().tick(1);
        assertFalse(TestWorld.level().hasNeighborSignal(pos.relative(Direction.NORTH)));

        // Moving the sheep into the watched block turns the signal on.
        sheep.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5);
        TestWorld.host().tick(1);
        assertTrue(house.shouldOutputSignal());
        // Like a vanilla observer, it powers the block behind it, not the one it watches.
        assertTrue(TestWorld.level().hasNeighborSignal(pos.relative(Direction.NORTH)));
        // The side block gets no signal.
        assertFalse(TestWorld.level().hasNeighborSignal(pos.relative(Direction.EAST)));

        house.toggleInvert();
        // Inverting flips the output at once, without a tick.
        assertFalse(house.shouldOutputSignal());
    }

    @Test
    void observerHousePulseModeGivesTenTicksOnEachChange() {
        BlockPos pos = TestWorld.freshPos();
        ObserverHouseBlockEntity house = TestWorld.place(pos, ModBlocks.OBSERVER_HOUSE.get());
        house.setItem(0, villager());
        // In pulse mode, with nothing changing in front, there is no signal.
        house.toggleMode();
        assertFalse(house.shouldOutputSignal());

        // Placing stone in front is a change to react to.
        TestWorld.level().setBlock(pos.relative(Direction.SOUTH), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The pulse stays on for ten ticks and is off on the eleventh.
        TestWorld.host().tick(10);
        assertTrue(house.shouldOutputSignal());
        TestWorld.host().tick(1);
        assertFalse(house.shouldOutputSignal());

        // Inverted pulse mode rests on and drops for ten ticks when the block goes.
        house.toggleInvert();
        // Inverted pulse mode rests on.
        assertTrue(house.shouldOutputSignal());
        // Removing the stone is also a change.
        TestWorld.level().setBlock(pos.relative(Direction.SOUTH), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        TestWorld.host().tick(10);
        assertFalse(house.shouldOutputSignal());
        TestWorld.host().tick(1);
        assertTrue(house.shouldOutputSignal());
    }
}
