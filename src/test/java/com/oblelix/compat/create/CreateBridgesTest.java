/*
 * Calls four Create bridges directly against a live server level. They cover a pipe outlet that
 * turns liquid experience into orbs, fuel fed to a blaze burner, the air current a breeze house
 * blows, and rotation carried between two linked ender houses. Each test takes a fresh position so
 * its blocks do not meet another test's blocks. Results are read back through Create's own types,
 * saved block-entity data, or, for the air current, the bridge's private source map reached by
 * reflection.
 */
package com.oblelix.compat.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.BreezeHouseBlockEntity;
import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.blockentity.OptionalCreateIntegration;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModFluids;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.OpenEndedPipe;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.fan.AirCurrent;
import com.simibubi.create.content.kinetics.fan.IAirCurrentSource;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * The Create bridges, called as OptionalCreateIntegration calls them by reflection. That class reads
 * once per JVM whether Create is loaded, so these tests run in a JVM of their own started with Create
 * loaded (-Dstandin.loadedMods=create, see pom.xml); the Create mixin then applies to OpenEndedPipe.
 */
class CreateBridgesTest {
    @Test
    void openEndedPipeTurnsLiquidExperienceIntoOrbsAndBanksTheRest() {
        ServerLevel level = TestWorld.level();
        BlockPos outlet = TestWorld.freshPos();
        OpenEndedPipe pipe = new OpenEndedPipe(level, outlet);
        // The field-name check runs before any fluid is handed over, so a missing mixin fails here
        // with its own message instead of as a wrong orb count later.
        assertTrue(Arrays.stream(OpenEndedPipe.class.getDeclaredFields()).anyMatch(f -> f.getName().contains("pendingExperience")),
                "OpenEndedPipe was loaded before Create counted as loaded, so the Create mixin did not apply");
        // Orbs are searched for in the outlet block grown by one block on every side, so an orb
        // that spawns just off the outlet is still counted.
        AABB around = new AABB(outlet).inflate(1);
        // Simulated, it only reports success.
        assertTrue(pipe.provideFluidToSpace(new FluidStack(ModFluids.LIQUID_EXPERIENCE.get(), 250), true));
        assertTrue(level.getEntitiesOfClass(ExperienceOrb.class, around).isEmpty());
        // 250 mB make 12 points with 10 mB banked; the next 30 mB add up to 2 more points.
        assertTrue(pipe.provideFluidToSpace(new FluidStack(ModFluids.LIQUID_EXPERIENCE.get(), 250), false));
        assertTrue(pipe.provideFluidToSpace(new FluidStack(ModFluids.LIQUID_EXPERIENCE.get(), 30), false));
        // Traced at 20 mB a point: 250 mB gives 12 points (240 mB) and keeps 10 mB; then 10 + 30 =
        // 40 mB gives 2 points, so two orbs hold 12 and 2.
        assertEquals(List.of(12, 2), level.getEntitiesOfClass(ExperienceOrb.class, around).stream().map(orb -> orb.value).toList());
        // Other fluids, and an outlet that is not replaceable, are left to Create's own handling.
        assertFalse(pipe.provideFluidToSpace(new FluidStack(Fluids.WATER, 250), false));
        // Stone makes the outlet not replaceable, so the same experience fluid that was accepted
        // above is now refused.
        level.setBlock(outlet, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(pipe.provideFluidToSpace(new FluidStack(ModFluids.LIQUID_EXPERIENCE.get(), 250), false));
        // The orbs are discarded so they do not linger near positions that later tests may use.
        level.getEntitiesOfClass(ExperienceOrb.class, around).forEach(ExperienceOrb::discard);
    }

    @Test
    void blazeBurnerTakesOneItemOfFuelAndTheCallersStackStaysWhole() {
        ServerLevel level = TestWorld.level();
        BlockPos pos = TestWorld.freshPos();
        level.setBlock(pos, AllBlocks.BLAZE_BURNER.get().defaultBlockState(), Block.UPDATE_ALL);
        ItemStack coal = new ItemStack(Items.COAL, 64);
        // A simulated feed reports success, but the next check shows it writes no Fuel entry into
        // the burner's saved data.
        assertTrue(CreateBlazeBurnerBridge.feed(level, pos, coal, true));
        assertFalse(level.getBlockEntity(pos).saveWithoutMetadata(level.registryAccess()).contains("Fuel"));
        // The real feed stores a single coal as the burner's fuel, while the caller's stack still
        // counts 64 afterwards.
        assertTrue(CreateBlazeBurnerBridge.feed(level, pos, coal, false));
        CompoundTag fuel = level.getBlockEntity(pos).saveWithoutMetadata(level.registryAccess()).getCompound("Fuel");
        assertTrue(ItemStack.matches(new ItemStack(Items.COAL), ItemStack.parseOptional(level.registryAccess(), fuel)));
        assertEquals(64, coal.getCount());
        // No burner there, or nothing to give: refused.
        assertFalse(CreateBlazeBurnerBridge.feed(level, pos.above(), coal, false));
        assertFalse(CreateBlazeBurnerBridge.feed(level, pos, ItemStack.EMPTY, false));
    }

    @Test
    void breezeHouseBlowsACreateAirCurrentThatFollowsItsMode() throws ReflectiveOperationException {
        ServerLevel level = TestWorld.level();
        BlockPos pos = TestWorld.freshPos();
        level.setBlock(pos, ModBlocks.BREEZE_HOUSE.get().defaultBlockState().setValue(MachineHouseBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
        BreezeHouseBlockEntity house = (BreezeHouseBlockEntity) level.getBlockEntity(pos);
        // The source is looked up in SOURCES only after one bridge tick for this house.
        CreateBreezeAirBridge.tick(house);
        // SOURCES is a private static map keyed by the house, as the null receiver and the
        // get(house) lookup show.
        Field sources = CreateBreezeAirBridge.class.getDeclaredField("SOURCES");
        sources.setAccessible(true);
        IAirCurrentSource source = (IAirCurrentSource) ((Map<?, ?>) sources.get(null)).get(house);
        AirCurrent current = source.getAirCurrent();
        // Strength 4 blows at 16 + 4 * 16 out of the house's front, as far as its distance.
        assertEquals(List.of(Direction.EAST, 5.0F, true, 80.0F),
                List.of(current.direction, current.maxDistance, current.pushing, source.getSpeed()));
        // Headwind turns the current round at once, on the next tick.
        house.clickButton(BreezeHouseBlockEntity.MODE_BUTTON);
        // The same AirCurrent object read before is checked again: its direction is reversed,
        // pushing is off and the source speed is negated.
        CreateBreezeAirBridge.tick(house);
        assertEquals(List.of(Direction.WEST, false, -80.0F), List.of(current.direction, current.pushing, source.getSpeed()));
    }

    /**
     * Places an ender house holding a villager, links it with the same two strings on every call,
     * and sets its top face to take rotation as input. It then sets a vertical cogwheel on top and
     * returns that cog's kinetic block entity. Two calls therefore yield a linked pair of houses,
     * each with its own cog.
     */
    private static KineticBlockEntity enderHouseWithCogAbove(BlockPos pos) {
        EnderHouseBlockEntity house = TestWorld.place(pos, ModBlocks.ENDER_HOUSE.get());
        house.setItem(0, TestWorld.villager());
        house.link("gearbox", "key");
        house.setFaceConfiguration(Direction.UP, EnderHouseBlockEntity.RESOURCE_ROTATION, EnderHouseBlockEntity.TRANSFER_INPUT);
        TestWorld.level().setBlock(pos.above(), AllBlocks.COGWHEEL.get().defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y), Block.UPDATE_ALL);
        return (KineticBlockEntity) TestWorld.level().getBlockEntity(pos.above());
    }

    @Test
    void linkedEnderHousesCarryRotationFromADrivenCogToAnIdleOne() {
        Host host = TestWorld.host();
        // Rotation travels through OptionalCreateIntegration, so the test first makes sure that
        // class counts Create as loaded in this JVM.
        assertTrue(OptionalCreateIntegration.isCreateLoaded());
        KineticBlockEntity driving = enderHouseWithCogAbove(TestWorld.freshPos());
        KineticBlockEntity driven = enderHouseWithCogAbove(TestWorld.freshPos());
        driving.setSpeed(32.0F);
        // Two host ticks let the driving cog's speed of 32 reach the other house, whose cog then
        // reports 32 both as its theoretical speed and as the bridge's virtual speed.
        host.tick(2);
        assertEquals(List.of(32.0F, 32.0F, 32.0F), List.of(driving.getTheoreticalSpeed(), driven.getTheoreticalSpeed(),
                CreateRotationBridge.getVirtualSpeed(driven)));
        // The house whose cog is turned by hand gets no virtual stress capacity.
        assertEquals(0.0F, CreateRotationBridge.getVirtualStressCapacity(driving));
        // Once the source stops, its last speed goes stale after two ticks and the idle cog is let go.
        driving.setSpeed(0.0F);
        // Four ticks are more than the two after which the stopped source's last speed counts as
        // stale.
        host.tick(4);
        assertEquals(List.of(0.0F, 0.0F), List.of(driven.getTheoreticalSpeed(), CreateRotationBridge.getVirtualStressCapacity(driven)));
    }
}
