/*
 * One possible output item with an inclusive count range and a chance; the constructor clamps
 * counts to at least 1 and chance into 0 to 1.
 */
package com.oblelix.production;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ProductionDrop(Item item, int minCount, int maxCount, float chance) {
	public ProductionDrop {
		minCount = Math.max(1, minCount);
		maxCount = Math.max(minCount, maxCount);
		chance = Math.max(0.0F, Math.min(1.0F, chance));
	}

	public ItemStack createStack(float randomValue, int randomCountOffset) {
		if (randomValue >= chance)
			return ItemStack.EMPTY;

		int range = maxCount - minCount + 1;
		// floorMod keeps negative offsets in range: min 2, max 4, offset -1 gives 2 + 2 = 4.
		int count = minCount + Math.floorMod(randomCountOffset, range);

		return new ItemStack(item, count);
	}

	public ItemStack createPreviewStack() {
		return new ItemStack(item, maxCount);
	}
}
