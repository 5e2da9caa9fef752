// Stand-in for Minecraft's FluidState: only the members the mod calls, written from its callers.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    FluidState(Fluid type, int amount, boolean source) {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return source; }

    public int getAmount() { return amount; }

    public boolean is(Fluid fluid) { return type == fluid; }

    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }

    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }

    /**
     * Compares fields, as this stub builds new states; Minecraft shares one instance per state,
     * compared by identity.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState f && f.type == type && f.amount == amount && f.source == source;
    }

    @Override
    public int hashCode() { return (System.identityHashCode(type) * 31 + amount) * 2 + (source ? 1 : 0); }
}
