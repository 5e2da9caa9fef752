// Stand-in for Minecraft's Fluids: only the members the mod calls, written from its callers.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid() {
        @Override
        protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }
    });
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Vanilla(true, false));
    public static final FlowingFluid WATER = register("water", new Vanilla(true, true));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new Vanilla(false, false));
    public static final FlowingFluid LAVA = register("lava", new Vanilla(false, true));

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }

    /** Water or lava, source or flowing; placed as the matching liquid block. */
    private static final class Vanilla extends FlowingFluid {
        private final boolean water;
        private final boolean source;

        Vanilla(boolean water, boolean source) {
            this.water = water;
            this.source = source;
        }

        @Override
        public Fluid getFlowing() { return source ? (water ? FLOWING_WATER : FLOWING_LAVA) : this; }

        @Override
        public Fluid getSource() { return source ? this : (water ? WATER : LAVA); }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            // Ignores falling: Minecraft adds 8 to the liquid block level of falling flowing
            // fluid.
            int level = state.isSource() ? 0 : Math.max(1, 8 - state.getAmount());
            return (water ? Blocks.WATER : Blocks.LAVA).defaultBlockState().setValue(LiquidBlock.LEVEL, level);
        }
    }
}
