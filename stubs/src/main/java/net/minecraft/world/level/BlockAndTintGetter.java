// Stand-in for Minecraft's BlockAndTintGetter: only the members the mod calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shade);

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    default int getBrightness(LightLayer layer, BlockPos pos) { return getLightEngine().getBrightness(layer, pos); }

    default int getRawBrightness(BlockPos pos, int amount) { return getLightEngine().getRawBrightness(pos, amount); }
}
