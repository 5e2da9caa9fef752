/*
 * Derives the drop table a tree-like input produces and memoizes it per item id. getTreeData
 * rejects inputs that are not saplings, extension tree inputs or the four mushroom and fungus
 * items, then serves a cached entry if present. Otherwise tree extensions are asked, then fixed
 * mushroom and fungus tables. Failing those, a log item is picked by id matching and a generic
 * log, sapling, stick and maybe apple table is built. Every table built is kept in CACHE, so later
 * extension registrations do not change ids already seen.
 */
package com.oblelix.production;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class TreeAnalyzer {
	/**
	 * Keyed by the input's registry id and filled from two places: cache() and the log-based
	 * branch in getTreeData. It is never cleared. Inputs for which no log is found are not stored,
	 * so they are analysed again on each call.
	 */
	private static final Map<ResourceLocation, TreeData> CACHE = new HashMap<>();

	private TreeAnalyzer() {}

	public static Optional<TreeData> getTreeData(ItemStack saplingStack) {
		if (saplingStack.isEmpty() || !isSupportedInput(saplingStack)) {
			return Optional.empty();
		}

		ResourceLocation saplingId = BuiltInRegistries.ITEM.getKey(saplingStack.getItem());
		if (saplingId == null) {
			return Optional.empty();
		}

		TreeData cached = CACHE.get(saplingId);
		if (cached != null) {
			return Optional.of(cached);
		}

		// or() runs the log search only when neither an extension nor a fixed table answered. An
		// empty search leaves the whole result empty.
		return createSpecialTreeData(saplingId, saplingStack.getItem()).or(() -> findBestLogItem(saplingId).map(logItem -> {
			TreeData data = new TreeData(createTreeDrops(saplingStack.getItem(), saplingId, logItem));
			CACHE.put(saplingId, data);
			return data;
		}));
	}

	private static boolean isSupportedInput(ItemStack stack) {
		return stack.is(ItemTags.SAPLINGS)
				|| ProductionExtensionRegistry.isTreeInput(stack)
				|| stack.is(Items.BROWN_MUSHROOM)
				|| stack.is(Items.RED_MUSHROOM)
				|| stack.is(Items.CRIMSON_FUNGUS)
				|| stack.is(Items.WARPED_FUNGUS);
	}

	/**
	 * Extension data is checked before the built-in cases, so an extension can replace the
	 * mushroom and fungus tables for those items.
	 */
	private static Optional<TreeData> createSpecialTreeData(ResourceLocation inputId, Item inputItem) {
		Optional<TreeData> extensionData = ProductionExtensionRegistry.getTreeData(inputId, inputItem);
		if (extensionData.isPresent()) {
			return Optional.of(cache(inputId, extensionData.get()));
		}

		if (inputItem == Items.BROWN_MUSHROOM) {
			return Optional.of(cache(inputId, new TreeData(List.of(
					new ProductionDrop(Items.MUSHROOM_STEM, 2, 4, 1.0f),
					new ProductionDrop(Items.BROWN_MUSHROOM_BLOCK, 3, 7, 1.0f),
					new ProductionDrop(Items.BROWN_MUSHROOM, 1, 3, 0.85f)
			))));
		}

		if (inputItem == Items.RED_MUSHROOM) {
			return Optional.of(cache(inputId, new TreeData(List.of(
					new ProductionDrop(Items.MUSHROOM_STEM, 2, 4, 1.0f),
					new ProductionDrop(Items.RED_MUSHROOM_BLOCK, 3, 7, 1.0f),
					new ProductionDrop(Items.RED_MUSHROOM, 1, 3, 0.85f)
			))));
		}

		if (inputItem == Items.CRIMSON_FUNGUS) {
			return Optional.of(cache(inputId, new TreeData(List.of(
					new ProductionDrop(Items.CRIMSON_STEM, 4, 8, 1.0f),
					new ProductionDrop(Items.NETHER_WART_BLOCK, 3, 8, 1.0f),
					new ProductionDrop(Items.SHROOMLIGHT, 1, 1, 0.15f),
					new ProductionDrop(Items.CRIMSON_FUNGUS, 1, 2, 0.80f),
					new ProductionDrop(Items.CRIMSON_ROOTS, 1, 3, 0.30f)
			))));
		}

		if (inputItem == Items.WARPED_FUNGUS) {
			return Optional.of(cache(inputId, new TreeData(List.of(
					new ProductionDrop(Items.WARPED_STEM, 4, 8, 1.0f),
					new ProductionDrop(Items.WARPED_WART_BLOCK, 3, 8, 1.0f),
					new ProductionDrop(Items.SHROOMLIGHT, 1, 1, 0.15f),
					new ProductionDrop(Items.WARPED_FUNGUS, 1, 2, 0.80f),
					new ProductionDrop(Items.WARPED_ROOTS, 1, 3, 0.30f)
			))));
		}

		return Optional.empty();
	}

	private static TreeData cache(ResourceLocation inputId, TreeData data) {
		CACHE.put(inputId, data);
		return data;
	}

	/**
	 * First tries the id made by swapping the _sapling suffix for _log in the sapling's own
	 * namespace, e.g. minecraft:oak_sapling gives minecraft:oak_log. If that id is not a log,
	 * isLogItem rejects it and the registry-wide search runs.
	 */
	private static Optional<Item> findBestLogItem(ResourceLocation saplingId) {
		String saplingPath = saplingId.getPath();
		String treeName = stripSuffix(saplingPath, "_sapling");
		ResourceLocation exactLogId = ResourceLocation.fromNamespaceAndPath(saplingId.getNamespace(), treeName + "_log");
		Item exactLog = BuiltInRegistries.ITEM.get(exactLogId);
		if (isLogItem(exactLog)) {
			return Optional.of(exactLog);
		}

		// No log named after the sapling: pick the registered log whose id matches it best
		return BuiltInRegistries.ITEM.stream()
				.filter(TreeAnalyzer::isLogItem)
				.max(Comparator.comparingInt(item -> scoreLogCandidate(saplingId, treeName, item)));
	}

	private static boolean isLogItem(Item item) {
		// Tests the LOGS tag through a throwaway stack. The null check covers a missing registry
		// entry.
		return item != null && new ItemStack(item).is(ItemTags.LOGS);
	}

	/**
	 * The weights make each tier dominate the ones below: exact path 1000, a path starting with
	 * treeName_ 500, containing treeName 250, same namespace 100, plus the shared prefix length.
	 * For mymod:cherry_sapling, mymod:cherry_stem_log scores 100+500+250+6 = 856, while
	 * other:cherry_log scores 1000+500+250+6 = 1756. An exact path in another namespace therefore
	 * beats a partial match in the same one.
	 */
	private static int scoreLogCandidate(ResourceLocation saplingId, String treeName, Item item) {
		ResourceLocation logId = BuiltInRegistries.ITEM.getKey(item);
		if (logId == null) {
			return 0;
		}

		String logPath = logId.getPath();
		int score = 0;
		if (saplingId.getNamespace().equals(logId.getNamespace())) {
			score += 100;
		}
		if (logPath.equals(treeName + "_log")) {
			score += 1000;
		}
		if (logPath.startsWith(treeName + "_")) {
			score += 500;
		}
		if (logPath.contains(treeName)) {
			score += 250;
		}
		score += commonPrefixLength(treeName, stripSuffix(logPath, "_log"));
		return score;
	}

	/**
	 * The log entry's two counts come from the estimators below, and the sapling and stick entries
	 * are fixed. The apple entry is added only for vanilla oak and dark oak saplings. List.copyOf
	 * makes the cached table unmodifiable.
	 */
	private static List<ProductionDrop> createTreeDrops(Item saplingItem, ResourceLocation saplingId, Item logItem) {
		List<ProductionDrop> drops = new ArrayList<>();
		drops.add(new ProductionDrop(logItem, estimateMinLogCount(saplingId), estimateMaxLogCount(saplingId), 1.0f));
		drops.add(new ProductionDrop(saplingItem, 1, 3, 0.85f));
		drops.add(new ProductionDrop(Items.STICK, 1, 4, 0.45f));

		if (saplingId.getNamespace().equals("minecraft") && (saplingId.getPath().equals("oak_sapling") || saplingId.getPath().equals("dark_oak_sapling"))) {
			drops.add(new ProductionDrop(Items.APPLE, 1, 2, 0.12f));
		}

		return List.copyOf(drops);
	}

	private static int estimateMinLogCount(ResourceLocation saplingId) {
		String path = saplingId.getPath();
		// Paths containing jungle, spruce or dark_oak get the range 6 to 10, paired with
		// estimateMaxLogCount; all others get 4 to 7.
		return path.contains("jungle") || path.contains("spruce") || path.contains("dark_oak") ? 6 : 4;
	}

	private static int estimateMaxLogCount(ResourceLocation saplingId) {
		String path = saplingId.getPath();
		return path.contains("jungle") || path.contains("spruce") || path.contains("dark_oak") ? 10 : 7;
	}

	private static String stripSuffix(String value, String suffix) {
		// Returns the value unchanged when the suffix is absent, so an extension input like
		// mangrove_propagule keeps its full path as the tree name.
		return value.endsWith(suffix) ? value.substring(0, value.length() - suffix.length()) : value;
	}

	private static int commonPrefixLength(String left, String right) {
		// Counts matching leading characters and stops at the shorter length, e.g. "birch" and
		// "birch_stem" give 5.
		int max = Math.min(left.length(), right.length());
		for (int i = 0; i < max; i++) {
			if (left.charAt(i) != right.charAt(i)) {
				return i;
			}
		}
		return max;
	}
}
