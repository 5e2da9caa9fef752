// Stand-in for Minecraft's Fluid: only the members the mod calls, written from its callers.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private FluidState defaultFluidState;

    public final FluidState defaultFluidState() {
        // Built on first call here; Minecraft's Fluid sets it in its constructor.
        if (defaultFluidState == null) defaultFluidState = createDefaultState();
        return defaultFluidState;
    }

    protected FluidState createDefaultState() { return new FluidState(this, 0, false); }

    protected abstract BlockState createLegacyBlock(FluidState state);

    public boolean isSame(Fluid other) { return other == this; }

    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag); }
}
