// Stand-in for Minecraft's FlowingFluid: only the members the mod calls, written from its callers.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    /** The source fluid holds a full, source state; the flowing one a full, non-source state. */
    @Override
    protected FluidState createDefaultState() { return new FluidState(this, 8, this == getSource()); }

    public FluidState getSource(boolean falling) { return getSource().defaultFluidState(); }

    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(getFlowing(), amount, false); }

    /** The liquid block's level for a state: 0 for the source, more for less fluid. */
    protected static int getLegacyLevel(FluidState state) { return state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 8); }

    @Override
    public boolean isSame(Fluid other) { return other == getSource() || other == getFlowing(); }
}
