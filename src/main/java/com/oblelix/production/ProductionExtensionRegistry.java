/*
 * Collects pluggable extensions in four static lists and answers production queries by asking them
 * in turn. Implementations are added through the register methods. Each Optional lookup walks its
 * list in registration order and returns the first present answer. The boolean queries are true if
 * any extension agrees. With no answer, lookups fall back to empty, false, or FARMLAND for the
 * crop display type. TreeAnalyzer consults the tree queries before its own rules.
 */
package com.oblelix.production;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public final class ProductionExtensionRegistry {
	/**
	 * Copy-on-write lists let registration run alongside lookups. Each loop iterates a snapshot,
	 * so an extension added during a query is seen only by later calls. Insertion order is the
	 * order in which extensions are asked.
	 */
	private static final List<CropExtension> CROP_EXTENSIONS = new CopyOnWriteArrayList<>();
	private static final List<TreeExtension> TREE_EXTENSIONS = new CopyOnWriteArrayList<>();
	private static final List<MiningDisplayExtension> MINING_DISPLAY_EXTENSIONS = new CopyOnWriteArrayList<>();
	private static final List<ShulkerProductionExtension> SHULKER_PRODUCTION_EXTENSIONS = new CopyOnWriteArrayList<>();

	private ProductionExtensionRegistry() {}

	/**
	 * Answer type of getCropDisplayType; FARMLAND is used when no crop extension picks one.
	 */
	public enum CropDisplayType {
		FARMLAND,
		WATER_SURFACE,
		HANGING
	}

	/**
	 * Every method defaults to "no opinion", so an implementation overrides only the queries it
	 * handles and stays silent on the rest.
	 */
	public interface CropExtension {
		default Optional<CropData> getCropData(ResourceLocation inputId, net.minecraft.world.item.ItemStack inputStack) {
			return Optional.empty();
		}

		default Optional<CropDisplayType> getDisplayType(net.minecraft.world.item.ItemStack inputStack) {
			return Optional.empty();
		}

		default boolean hasUpperCropBlock(net.minecraft.world.item.ItemStack inputStack) {
			return false;
		}

		default boolean isDetailedBerry(net.minecraft.world.item.ItemStack inputStack) {
			return false;
		}
	}

	public interface TreeExtension {
		default boolean isTreeInput(net.minecraft.world.item.ItemStack inputStack) {
			return false;
		}

		default Optional<TreeData> getTreeData(ResourceLocation inputId, Item inputItem) {
			return Optional.empty();
		}

		default Optional<net.minecraft.world.level.block.Block> getLeavesBlock(net.minecraft.world.item.ItemStack inputStack) {
			return Optional.empty();
		}
	}

	/**
	 * The only extension with an abstract method, so it can be registered as a lambda.
	 */
	@FunctionalInterface
	public interface MiningDisplayExtension {
		Optional<BlockState> getDisplayState(net.minecraft.world.item.ItemStack resultStack);
	}

	public interface ShulkerProductionExtension {
		default Optional<ShulkerProductionData> getProductionData(net.minecraft.world.item.ItemStack inputStack) {
			return Optional.empty();
		}
	}

	public record ShulkerProductionData(net.minecraft.world.item.ItemStack output, BlockState displayState) {}

	public static void registerCropExtension(CropExtension extension) {
		CROP_EXTENSIONS.add(extension);
	}

	public static void registerTreeExtension(TreeExtension extension) {
		TREE_EXTENSIONS.add(extension);
	}

	public static void registerMiningDisplayExtension(MiningDisplayExtension extension) {
		MINING_DISPLAY_EXTENSIONS.add(extension);
	}

	public static void registerShulkerProductionExtension(ShulkerProductionExtension extension) {
		SHULKER_PRODUCTION_EXTENSIONS.add(extension);
	}

	/**
	 * The first extension in registration order with a present result wins, and later ones are not
	 * called. An empty list gives empty.
	 */
	public static Optional<CropData> getCropData(ResourceLocation inputId, net.minecraft.world.item.ItemStack inputStack) {
		for (CropExtension extension : CROP_EXTENSIONS) {
			Optional<CropData> data = extension.getCropData(inputId, inputStack);
			if (data.isPresent()) {
				return data;
			}
		}
		return Optional.empty();
	}

	/**
	 * Unlike the Optional lookups, this always yields a value: if every extension answers empty,
	 * FARMLAND is returned.
	 */
	public static CropDisplayType getCropDisplayType(net.minecraft.world.item.ItemStack inputStack) {
		for (CropExtension extension : CROP_EXTENSIONS) {
			Optional<CropDisplayType> displayType = extension.getDisplayType(inputStack);
			if (displayType.isPresent()) {
				return displayType.get();
			}
		}
		return CropDisplayType.FARMLAND;
	}

	public static boolean hasUpperCropBlock(net.minecraft.world.item.ItemStack inputStack) {
		// anyMatch stops at the first extension returning true, so one positive answer is enough.
		// An empty list gives false.
		return CROP_EXTENSIONS.stream().anyMatch(extension -> extension.hasUpperCropBlock(inputStack));
	}

	public static boolean isDetailedBerry(net.minecraft.world.item.ItemStack inputStack) {
		return CROP_EXTENSIONS.stream().anyMatch(extension -> extension.isDetailedBerry(inputStack));
	}

	/**
	 * TreeAnalyzer checks this before anything else. For items outside the sapling tag and its
	 * four built-in mushroom and fungus inputs, an extension must answer true here, or its
	 * getTreeData is never reached.
	 */
	public static boolean isTreeInput(net.minecraft.world.item.ItemStack inputStack) {
		return TREE_EXTENSIONS.stream().anyMatch(extension -> extension.isTreeInput(inputStack));
	}

	public static Optional<TreeData> getTreeData(ResourceLocation inputId, Item inputItem) {
		for (TreeExtension extension : TREE_EXTENSIONS) {
			Optional<TreeData> data = extension.getTreeData(inputId, inputItem);
			if (data.isPresent()) {
				return data;
			}
		}
		return Optional.empty();
	}

	public static Optional<net.minecraft.world.level.block.Block> getLeavesBlock(net.minecraft.world.item.ItemStack inputStack) {
		for (TreeExtension extension : TREE_EXTENSIONS) {
			Optional<net.minecraft.world.level.block.Block> block = extension.getLeavesBlock(inputStack);
			if (block.isPresent()) {
				return block;
			}
		}
		return Optional.empty();
	}

	/**
	 * Same first-present-wins walk, but keyed by the produced stack rather than an input.
	 */
	public static Optional<BlockState> getMiningDisplayState(net.minecraft.world.item.ItemStack resultStack) {
		for (MiningDisplayExtension extension : MINING_DISPLAY_EXTENSIONS) {
			Optional<BlockState> state = extension.getDisplayState(resultStack);
			if (state.isPresent()) {
				return state;
			}
		}
		return Optional.empty();
	}

	public static Optional<ShulkerProductionData> getShulkerProductionData(net.minecraft.world.item.ItemStack inputStack) {
		for (ShulkerProductionExtension extension : SHULKER_PRODUCTION_EXTENSIONS) {
			Optional<ShulkerProductionData> data = extension.getProductionData(inputStack);
			if (data.isPresent()) {
				return data;
			}
		}
		return Optional.empty();
	}
}
