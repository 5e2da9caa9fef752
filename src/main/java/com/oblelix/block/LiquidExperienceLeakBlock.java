package com.oblelix.block;

import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;

/**
 * The block form of liquid experience, registered under the fluid's id. The fluid places it (its
 * legacy block) wherever it stands or spreads in the world, and it behaves like any other liquid
 * of that fluid.
 */
public class LiquidExperienceLeakBlock extends LiquidBlock {
    public LiquidExperienceLeakBlock(BaseFlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
    }
}
