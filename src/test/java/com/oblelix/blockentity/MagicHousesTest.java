/*
 * Checks the brewing, experience, enchanting and enchantment-stripping house block entities in a
 * hosted test world. Each test places a house at a fresh position, puts a villager into slot 0,
 * fills the slots or the tank, drives server ticks and then asserts slot contents, container data
 * and tank amounts. The three enchantment holders are built once before all tests and shared.
 * Liquid experience is measured in millibuckets throughout, and the worked numbers here use 20 mB
 * per experience point. Some tests call static cost and rule methods directly, with no house
 * placed.
 */
package com.oblelix.blockentity;

import static com.oblelix.blockentity.HouseSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModEnchantments;
import com.oblelix.registry.ModFluids;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MagicHousesTest {
    /**
     * Shared enchantment holders built once for the class; sharpness and smite are made for the
     * iron sword only, while unbreaking also fits a bow, which the bow case in the rule test
     * relies on.
     */
    private static Holder<Enchantment> sharpness;
    private static Holder<Enchantment> smite;
    private static Holder<Enchantment> unbreaking;

    @BeforeAll
    static void start() {
        TestWorld.host();
        sharpness = enchantment(vanilla("sharpness"), Items.IRON_SWORD);
        // Passing sharpness as smite's exclusive set makes the two conflict, so the rule test can
        // see one of them skipped.
        smite = enchantment(vanilla("smite"), HolderSet.direct(sharpness), Items.IRON_SWORD);
        unbreaking = enchantment(vanilla("unbreaking"), Items.IRON_SWORD, Items.BOW);
    }

    /**
     * Builds an enchant-memory item carrying one enchantment at the given level; callers add more
     * with enchant, as the cost tests do.
     */
    private static ItemStack memory(Holder<Enchantment> enchantment, int level) {
        ItemStack memory = new ItemStack(ModItems.ENCHANT_MEMORY.get());
        memory.enchant(enchantment, level);
        return memory;
    }

    /**
     * Wraps the mod's liquid experience in a FluidStack of the given millibuckets, for filling and
     * draining house tanks through the fluid capability.
     */
    private static FluidStack liquidExperience(int mb) {
        return new FluidStack(ModFluids.LIQUID_EXPERIENCE.get(), mb);
    }

    @Test
    void blazeHouseBrewsEveryPotionWithOneIngredient() {
        BlockPos pos = TestWorld.freshPos();
        BlazeHouseBlockEntity house = TestWorld.place(pos, ModBlocks.BLAZE_HOUSE.get());
        // Slot 0 takes the packed villager the house works with.
        house.setItem(0, villager());
        // Two nether warts are set so the last assertion can show that a single ingredient serves
        // every bottle in one brew.
        house.setItem(BlazeHouseBlockEntity.INGREDIENT_SLOT, new ItemStack(Items.NETHER_WART, 2));
        house.setItem(BlazeHouseBlockEntity.POTION_SLOT_START, PotionContents.createItemStack(Items.POTION, Potions.WATER));
        // The slot between the two bottles is left empty, and the brew must leave it empty rather
        // than fill it.
        house.setItem(BlazeHouseBlockEntity.POTION_SLOT_START + 2, PotionContents.createItemStack(Items.SPLASH_POTION, Potions.WATER));

        // After 400 ticks the brew is still unfinished; the 401st tick completes it and turns both
        // filled bottles to awkward at once.
        TestWorld.host().tick(400);
        assertTrue(house.getItem(BlazeHouseBlockEntity.POTION_SLOT_START).get(DataComponents.POTION_CONTENTS).is(Potions.WATER));
        TestWorld.host().tick(1);
        assertTrue(house.getItem(BlazeHouseBlockEntity.POTION_SLOT_START).get(DataComponents.POTION_CONTENTS).is(Potions.AWKWARD));
        ItemStack splash = house.getItem(BlazeHouseBlockEntity.POTION_SLOT_START + 2);
        // The splash bottle keeps its item type, and only its potion contents change.
        assertTrue(splash.is(Items.SPLASH_POTION) && splash.get(DataComponents.POTION_CONTENTS).is(Potions.AWKWARD));
        assertTrue(house.getItem(BlazeHouseBlockEntity.POTION_SLOT_START + 1).isEmpty());
        // 2 - 1 = 1: one nether wart was used for both bottles.
        assertEquals(1, house.getItem(BlazeHouseBlockEntity.INGREDIENT_SLOT).getCount());
    }

    @Test
    void blazeHouseRestartsABrewWhenTheIngredientIsSwapped() {
        BlockPos pos = TestWorld.freshPos();
        BlazeHouseBlockEntity house = TestWorld.place(pos, ModBlocks.BLAZE_HOUSE.get());
        house.setItem(0, villager());
        house.setItem(BlazeHouseBlockEntity.INGREDIENT_SLOT, new ItemStack(Items.NETHER_WART));
        house.setItem(BlazeHouseBlockEntity.POTION_SLOT_START, PotionContents.createItemStack(Items.POTION, Potions.WATER));
        TestWorld.host().tick(200);
        // Progress reads 201 after the 200 ticks driven here, one more than the ticks run in this
        // test.
        assertEquals(201, house.getData().get(0));

        // Swapping the ingredient in mid-brew must throw away the progress made with nether wart.
        house.setItem(BlazeHouseBlockEntity.INGREDIENT_SLOT, new ItemStack(Items.FERMENTED_SPIDER_EYE));
        TestWorld.host().tick(1);
        assertEquals(0, house.getData().get(0));
        // The full 401 ticks must then run again for the new ingredient; water with a fermented
        // spider eye gives weakness.
        TestWorld.host().tick(401);
        assertTrue(house.getItem(BlazeHouseBlockEntity.POTION_SLOT_START).get(DataComponents.POTION_CONTENTS).is(Potions.WEAKNESS));
    }

    @Test
    void experienceHouseAbsorbsOrbsIntoLiquidAndPaysOutWholePoints() {
        BlockPos pos = TestWorld.freshPos();
        ExperienceHouseBlockEntity house = TestWorld.place(pos, ModBlocks.EXPERIENCE_HOUSE.get());
        house.setItem(0, villager());
        // The touching orb sits at the block centre and is worth 7 points; the other sits three
        // blocks east and is worth 5.
        ExperienceOrb touching = new ExperienceOrb(TestWorld.level(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 7);
        ExperienceOrb away = new ExperienceOrb(TestWorld.level(), pos.getX() + 3.5, pos.getY() + 0.5, pos.getZ() + 0.5, 5);
        TestWorld.level().addFreshEntity(touching);
        TestWorld.level().addFreshEntity(away);

        // One tick is enough: the touching orb is absorbed and the far one gets a westward push
        // toward the house.
        TestWorld.host().tick(1);
        assertTrue(touching.isRemoved());
        assertTrue(away.getDeltaMovement().x < 0);
        // At 20 mB per point, 7 points give 140 mB.
        assertEquals(7 * 20, house.getStoredLiquidExperienceMb());

        // The tank is reached through the block fluid capability on the top face, as a pipe would
        // reach it.
        IFluidHandler tank = TestWorld.level().getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP);
        assertEquals(50, tank.drain(liquidExperience(50), IFluidHandler.FluidAction.EXECUTE).getAmount());
        // 140 - 50 = 90 mB is 4.5 points; only whole points count, so the house reports 4.
        assertEquals(4, house.getStoredExperiencePoints()); // 90 mB

        ServerPlayer player = TestWorld.player();
        // The player starts with no experience, so the total read afterwards is the payout alone.
        player.experienceLevel = 0;
        player.experienceProgress = 0.0F;
        // Withdraw pays the 4 whole points, 80 mB, and leaves the 10 mB remainder in the tank.
        clickButton(pos, ExperienceHouseBlockEntity.BUTTON_WITHDRAW);
        assertEquals(4, ExperienceHouseBlockEntity.totalExperience(player));
        assertEquals(10, house.getStoredLiquidExperienceMb());
    }

    @Test
    void experienceHouseCreditsEveryOrbThatAMergedOrbStandsFor() {
        BlockPos pos = TestWorld.freshPos();
        ExperienceHouseBlockEntity house = TestWorld.place(pos, ModBlocks.EXPERIENCE_HOUSE.get());
        house.setItem(0, villager());
        ExperienceOrb merged = new ExperienceOrb(TestWorld.level(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 7);
        // The orb's count is set through its saved tag and loaded back, so one entity stands for
        // three 7-point orbs.
        CompoundTag saved = merged.saveWithoutId(new CompoundTag());
        saved.putInt("Count", 3);
        merged.load(saved);
        TestWorld.level().addFreshEntity(merged);

        TestWorld.host().tick(1);
        assertTrue(merged.isRemoved());
        // All three merged orbs are credited: 3 * 7 * 20 = 420 mB.
        assertEquals(3 * 7 * 20, house.getStoredLiquidExperienceMb());
    }

    @Test
    void liquidExperiencePlacedInTheWorldStandsAsItsOwnLiquid() {
        BlockPos pos = TestWorld.freshPos();
        // The source state placed as a block must read back as the same fluid state.
        FluidState source = ModFluids.LIQUID_EXPERIENCE.get().defaultFluidState();
        TestWorld.level().setBlock(pos, source.createLegacyBlock(), Block.UPDATE_ALL);
        assertEquals(source, TestWorld.level().getFluidState(pos));
        // A spreading cell three levels down keeps its amount.
        FluidState flowing = ((FlowingFluid) ModFluids.FLOWING_LIQUID_EXPERIENCE.get()).getFlowing(5, false);
        TestWorld.level().setBlock(pos.above(), flowing.createLegacyBlock(), Block.UPDATE_ALL);
        // Reading back the same flowing state shows the placed cell keeps its fluid and its level.
        assertEquals(flowing, TestWorld.level().getFluidState(pos.above()));
    }

    @Test
    void experienceHouseDrainsASneakingPlayerOnTopByTwoPercentCappedAtTen() {
        BlockPos pos = TestWorld.freshPos();
        ExperienceHouseBlockEntity house = TestWorld.place(pos, ModBlocks.EXPERIENCE_HOUSE.get());
        house.setItem(0, villager());
        ServerPlayer player = TestWorld.player();
        player.experienceLevel = 2;
        player.experienceProgress = 0.0F; // 16 points: 2% rounds up to 1
        // The player stands centred on the house's top face, one block above pos.
        player.setPos(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
        player.setShiftKeyDown(true);
        // The try/finally clears the sneak flag even when an assertion fails, so the player is not
        // left sneaking.
        try {
            TestWorld.host().tick(5);
            // Within five ticks one drain of 1 point happens: 20 mB into the tank, 16 - 1 = 15
            // points left.
            assertEquals(20, house.getStoredLiquidExperienceMb());
            assertEquals(15, ExperienceHouseBlockEntity.totalExperience(player));
            player.experienceLevel = 30; // 1395 points: 2% is 28, capped at 10
            TestWorld.host().tick(5);
            // The second drain adds only the capped 10 points, 10 * 20 = 200 mB.
            assertEquals(20 + 10 * 20, house.getStoredLiquidExperienceMb());
        } finally {
            player.setShiftKeyDown(false);
        }
        // The level curve: 352 points reach level 16, 394 reach level 17 and 1628 reach level 32;
        // levelForExperience is the inverse, so 351 points still give level 15.
        assertEquals(352, ExperienceHouseBlockEntity.xpAtLevel(16));
        assertEquals(394, ExperienceHouseBlockEntity.xpAtLevel(17));
        assertEquals(1628, ExperienceHouseBlockEntity.xpAtLevel(32));
        assertEquals(15, ExperienceHouseBlockEntity.levelForExperience(351));
        assertEquals(16, ExperienceHouseBlockEntity.levelForExperience(352));
    }

    @Test
    void enchantHouseAppliesItsMemoryOnceTheTankHoldsTheWholeCost() {
        BlockPos pos = TestWorld.freshPos();
        EnchantHouseBlockEntity house = TestWorld.place(pos, ModBlocks.ENCHANT_HOUSE.get());
        // The memory carries Sharpness 2 and Unbreaking 1, to be applied together.
        ItemStack memory = memory(sharpness, 2);
        memory.enchant(unbreaking, 1);
        house.setItem(0, villager());
        house.setItem(EnchantHouseBlockEntity.ENCHANT_MEMORY_SLOT, memory);
        house.setItem(EnchantHouseBlockEntity.TARGET_ITEM_SLOT, new ItemStack(Items.IRON_SWORD));
        // Sharpness 2: 12 * 4 = 48 points = 960 mB -> 1000; Unbreaking 1: 12 points = 240 mB -> 200.
        assertEquals(1200, house.getRequiredCostMb());
        // The tank is reached with a null side; 1100 mB is 100 short of the 1200 mB cost.
        IFluidHandler tank = TestWorld.level().getCapability(Capabilities.FluidHandler.BLOCK, pos, null);
        tank.fill(liquidExperience(1100), IFluidHandler.FluidAction.EXECUTE);

        // With the tank short, nothing is applied and nothing is taken.
        TestWorld.host().tick(1);
        assertFalse(house.getItem(EnchantHouseBlockEntity.TARGET_ITEM_SLOT).isEnchanted());
        // 1100 + 250 = 1350 mB now covers the cost.
        tank.fill(liquidExperience(250), IFluidHandler.FluidAction.EXECUTE);
        TestWorld.host().tick(2);
        ItemEnchantments applied = house.getItem(EnchantHouseBlockEntity.TARGET_ITEM_SLOT).getEnchantments();
        assertEquals(2, applied.getLevel(sharpness));
        assertEquals(1, applied.getLevel(unbreaking));
        // 1350 - 1200 = 150 mB stays: the whole cost is taken once the full set is applied.
        assertEquals(150, house.getStoredLiquidExperienceMb());
    }

    @Test
    void enchantHouseChargesNothingForAMemoryEnchantmentTheTargetAlreadyHas() {
        BlockPos pos = TestWorld.freshPos();
        EnchantHouseBlockEntity house = TestWorld.place(pos, ModBlocks.ENCHANT_HOUSE.get());
        ItemStack memory = memory(sharpness, 2);
        memory.enchant(unbreaking, 1);
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        // The sword already has Unbreaking at the same level the memory carries.
        sword.enchant(unbreaking, 1);
        house.setItem(0, villager());
        house.setItem(EnchantHouseBlockEntity.ENCHANT_MEMORY_SLOT, memory);
        house.setItem(EnchantHouseBlockEntity.TARGET_ITEM_SLOT, sword);
        // Only Sharpness 2 is still missing: 1000 mB; Unbreaking 1 is already there.
        assertEquals(1000, house.getRequiredCostMb());
        IFluidHandler tank = TestWorld.level().getCapability(Capabilities.FluidHandler.BLOCK, pos, null);
        // Exactly the 1000 mB cost is filled.
        tank.fill(liquidExperience(1000), IFluidHandler.FluidAction.EXECUTE);

        TestWorld.host().tick(1);
        assertEquals(2, house.getItem(EnchantHouseBlockEntity.TARGET_ITEM_SLOT).getEnchantments().getLevel(sharpness));
        // The tank ends empty, 1000 - 1000, with no charge for the unbreaking already present.
        assertEquals(0, house.getStoredLiquidExperienceMb());
    }

    @Test
    void enchantRulesSkipConflictsAndPriceByRarity() {
        // The memory holds smite, sharpness and unbreaking, so the two sword damage enchantments
        // clash.
        ItemStack memory = memory(smite, 1);
        memory.enchant(sharpness, 1);
        memory.enchant(unbreaking, 1);
        // Sorted by id, sharpness comes before smite and wins the conflict.
        List<Holder<Enchantment>> sword = EnchantHouseBlockEntity.getApplicableEnchantments(memory, new ItemStack(Items.IRON_SWORD))
                .stream().map(e -> e.getKey()).toList();
        // Sharpness is kept and smite dropped as it conflicts with the earlier pick; unbreaking
        // conflicts with nothing.
        assertEquals(List.of(sharpness, unbreaking), sword);
        // A sword already holding smite keeps it, and sharpness is dropped instead because it
        // conflicts with the target's smite.
        ItemStack smitten = new ItemStack(Items.IRON_SWORD);
        smitten.enchant(smite, 2);
        assertEquals(List.of(smite, unbreaking), EnchantHouseBlockEntity.getApplicableEnchantments(memory, smitten)
                .stream().map(e -> e.getKey()).toList());
        // A bow accepts only unbreaking, since sharpness and smite were built for the iron sword
        // alone.
        assertEquals(List.of(unbreaking), EnchantHouseBlockEntity.getApplicableEnchantments(memory, new ItemStack(Items.BOW))
                .stream().map(e -> e.getKey()).toList());

        // 32 * 1 + 100 + 150 = 282 points = 5640 mB -> 5600; 12 * 9 = 108 points = 2160 mB -> 2200;
        // the mod's own reach counts as common: 8 * 4 = 32 points = 640 mB -> 600.
        assertEquals(5600, EnchantHouseBlockEntity.getLiquidExperienceCostMb(enchantment(vanilla("mending"), Items.BOW), 1));
        // Common enchantments here cost 12 times the level squared: 12 * 4 = 48 points for level 2
        // earlier, 12 * 9 = 108 points for level 3.
        assertEquals(2200, EnchantHouseBlockEntity.getLiquidExperienceCostMb(sharpness, 3));
        // Reach is fetched from the level's registry access instead of being built by the helper.
        assertEquals(600, EnchantHouseBlockEntity.getLiquidExperienceCostMb(
                ModEnchantments.holder(TestWorld.level().registryAccess(), ModEnchantments.REACH), 2));
    }

    @Test
    void grindstoneHouseMovesTheSelectedEnchantmentOntoABook() {
        BlockPos pos = TestWorld.freshPos();
        GrindstoneHouseBlockEntity house = TestWorld.place(pos, ModBlocks.GRINDSTONE_HOUSE.get());
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        sword.enchant(sharpness, 2);
        sword.enchant(unbreaking, 3);
        house.setItem(0, villager());
        // Slot 1 holds the enchanted tool and slot 2 the plain book that receives the moved
        // enchantment.
        house.setItem(1, sword);
        house.setItem(2, new ItemStack(Items.BOOK));

        clickButton(pos, EnchantHouseBlockEntity.TOGGLE_BUTTON_START + 1); // unbreaking, second by id
        // Confirm removes the toggled enchantment from the tool and writes it onto the book,
        // leaving the untoggled sharpness in place.
        clickButton(pos, EnchantHouseBlockEntity.CONFIRM_BUTTON);
        ItemEnchantments left = house.getItem(1).getEnchantments();
        assertEquals(2, left.getLevel(sharpness));
        assertEquals(0, left.getLevel(unbreaking));
        ItemStack book = house.getItem(2);
        // The plain book becomes an enchanted book that stores unbreaking at the tool's full level
        // 3.
        assertTrue(book.is(Items.ENCHANTED_BOOK));
        assertEquals(3, book.get(DataComponents.STORED_ENCHANTMENTS).getLevel(unbreaking));
        // The progress data reads 0 once the move is done.
        assertEquals(0, house.getData().get(0));
    }

    @Test
    void grindstoneHouseOffersPipesNoLiquidExperienceTank() {
        BlockPos pos = TestWorld.freshPos();
        TestWorld.place(pos, ModBlocks.GRINDSTONE_HOUSE.get());
        // A null capability means the house offers no fluid handler on its top face, unlike the
        // experience house.
        assertNull(TestWorld.level().getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP));
    }

    @Test
    void grindstoneHouseMemoryStripsOnlyExactLevelsAndHoldsTheToolUntilDone() {
        BlockPos pos = TestWorld.freshPos();
        GrindstoneHouseBlockEntity house = TestWorld.place(pos, ModBlocks.GRINDSTONE_HOUSE.get());
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        sword.enchant(sharpness, 2);
        sword.enchant(unbreaking, 3);
        house.setItem(0, villager());
        house.setItem(1, sword);
        // A memory at level 2 does not match the sword's unbreaking 3.
        house.setItem(2, memory(unbreaking, 2));
        TestWorld.host().tick(1);
        // Unmatched, the level-3 enchantment stays on the tool.
        assertEquals(3, house.getItem(1).getEnchantments().getLevel(unbreaking));
        // With nothing to strip, the tool may leave through the bottom face.
        assertTrue(house.canTakeItemThroughFace(1, house.getItem(1), Direction.DOWN));

        // Now the memory's level matches the sword's.
        house.setItem(2, memory(unbreaking, 3));
        // The tool is the first slot every face offers.
        assertTrue(house.getItemHandler(Direction.DOWN).extractItem(0, 1, true).isEmpty());
        TestWorld.host().tick(1);
        // Only the matched unbreaking is removed; sharpness 2 stays.
        assertEquals(0, house.getItem(1).getEnchantments().getLevel(unbreaking));
        assertEquals(2, house.getItem(1).getEnchantments().getLevel(sharpness));
        // Once the strip is done, the tool can be pulled out through the bottom face again.
        assertTrue(house.getItemHandler(Direction.DOWN).extractItem(0, 1, false).is(Items.IRON_SWORD));
    }
}
