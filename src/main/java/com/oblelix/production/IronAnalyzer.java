/*
 * Fixed iron output: 3 to 5 ingots every time and 1 to 2 poppies at 66%, returned as one shared
 * list.
 */
package com.oblelix.production;

import java.util.List;

import net.minecraft.world.item.Items;

public final class IronAnalyzer {
	private static final List<ProductionDrop> DROPS = List.of(
			new ProductionDrop(Items.IRON_INGOT, 3, 5, 1.0F),
			new ProductionDrop(Items.POPPY, 1, 2, 0.66F)
	);

	private IronAnalyzer() {
	}

	public static List<ProductionDrop> getDrops() {
		return DROPS;
	}
}
