// Stand-in for Create's OpenEndedPipe: a pipe end that releases fluid into the space in front of it; placing fluids is Create's and is not done here.
package com.simibubi.create.content.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public class OpenEndedPipe {
    private Level world;
    private BlockPos outputPos;

    public OpenEndedPipe(Level world, BlockPos outputPos) {
        this.world = world;
        this.outputPos = outputPos;
    }

    public boolean provideFluidToSpace(FluidStack fluid, boolean simulate) {
        return false;
    }
}
