// Stand-in for Minecraft's LevelLightEngine: sky light is open sky, block light is the block's own emission.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private final BlockGetter level;

    public LevelLightEngine(BlockGetter level) { this.level = level; }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? 15 : level.getBlockState(pos).getLightEmission();
    }

    public int getRawBrightness(BlockPos pos, int amount) {
        return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - amount);
    }
}
