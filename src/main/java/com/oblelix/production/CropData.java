/*
 * Pairs the block used for rendering or sampling with its possible drops.
 */
package com.oblelix.production;

import java.util.List;

import net.minecraft.world.level.block.Block;

public record CropData(Block cropBlock, List<ProductionDrop> drops) {
}
