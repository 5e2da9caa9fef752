/*
 * Registers liquid experience as one FluidType, a source fluid and a flowing fluid sharing one
 * properties object, and the liquid block that represents them in the world. The block is added to
 * ModBlocks.BLOCKS rather than to a register in this class. The suppliers refer to each other only
 * through lazy lambdas, so none is resolved until the registries fire. register attaches only the
 * fluid-type and fluid registers.
 */
package com.oblelix.registry;

import com.oblelix.block.LiquidExperienceLeakBlock;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModFluids {
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "oblelix");
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "oblelix");

    /**
     * The fluid type carries the translation key and the physical values: density 1000, viscosity
     * 1000, temperature 300 and light level 7.
     */
    public static final Supplier<FluidType> LIQUID_EXPERIENCE_TYPE = FLUID_TYPES.register(
            "liquid_experience",
            () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("fluid_type.oblelix.liquid_experience")
                    .density(1000)
                    .viscosity(1000)
                    .temperature(300)
                    .lightLevel(7))
    );

    /**
     * The source and flowing suppliers are wrapped in lambdas because their fields are declared
     * further down. During static initialization they are still null at this point, so reading
     * them directly would store nulls. The flow settings are a slope search of 4 blocks, a level
     * drop of 1 per block and 5 ticks between spread updates.
     */
    private static final BaseFlowingFluid.Properties LIQUID_EXPERIENCE_PROPERTIES =
            new BaseFlowingFluid.Properties(
                    LIQUID_EXPERIENCE_TYPE,
                    () -> ModFluids.LIQUID_EXPERIENCE.get(),
                    () -> ModFluids.FLOWING_LIQUID_EXPERIENCE.get()
            )
                    .slopeFindDistance(4)
                    .levelDecreasePerBlock(1)
                    .tickRate(5)
                    .explosionResistance(100.0F);

    public static final Supplier<Fluid> LIQUID_EXPERIENCE = FLUIDS.register(
            "liquid_experience",
            () -> new BaseFlowingFluid.Source(LIQUID_EXPERIENCE_PROPERTIES) {
                // Placed in the world, the fluid stands as its liquid block at the state's level.
                @Override
                protected BlockState createLegacyBlock(FluidState state) {
                    // getLegacyLevel converts the fluid state's amount into the LiquidBlock LEVEL
                    // value, so source and flowing states map to the matching block level.
                    return LEGACY_LIQUID_EXPERIENCE_BLOCK.get().defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
                }
            }
    );
    public static final Supplier<Fluid> FLOWING_LIQUID_EXPERIENCE = FLUIDS.register(
            "flowing_liquid_experience",
            () -> new BaseFlowingFluid.Flowing(LIQUID_EXPERIENCE_PROPERTIES) {
                @Override
                protected BlockState createLegacyBlock(FluidState state) {
                    return LEGACY_LIQUID_EXPERIENCE_BLOCK.get().defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
                }
            }
    );

    /**
     * The cast holds because the LIQUID_EXPERIENCE supplier builds a BaseFlowingFluid.Source. The
     * block copies all of water's block properties and drops no loot.
     */
    public static final Supplier<LiquidBlock> LEGACY_LIQUID_EXPERIENCE_BLOCK =
            ModBlocks.BLOCKS.register(
                    "liquid_experience",
                    () -> new LiquidExperienceLeakBlock(
                            (BaseFlowingFluid) LIQUID_EXPERIENCE.get(),
                            BlockBehaviour.Properties.ofFullCopy(Blocks.WATER).noLootTable()
                    )
            );

    private ModFluids() {
    }

    /**
     * The fluid types are attached before the fluids that refer to them.
     */
    public static void register(IEventBus eventBus) {
        FLUID_TYPES.register(eventBus);
        FLUIDS.register(eventBus);
    }
}
