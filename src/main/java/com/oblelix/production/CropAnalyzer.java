/*
 * Works out what a planted item produces, as a CropData pairing a block with a list of
 * ProductionDrop ranges. getCropData first tries the hand-written rules in createSpecialCropData
 * (extension registry, sapling leaves, named plants, id-based guesses); otherwise it locates a
 * crop block through findCropBlock and rolls that block's mature-state loot table in analyzeCrop.
 * Results from either route are kept in a static map keyed by item id with no eviction.
 * getPreviewDrops and getPreviewCropState need no level, never read or fill that map, and give
 * rough estimates meant for display.
 */
package com.oblelix.production;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.PumpkinBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class CropAnalyzer {
	/**
	 * Number of loot rolls analyzeCrop takes per crop; createDropCandidate divides sampled totals
	 * by it to get a per-harvest average.
	 */
	private static final int LOOT_SAMPLE_COUNT = 32;

	/**
	 * Filled only when analysis succeeds, so an id that yields nothing is analyzed again on every
	 * call.
	 */
	private static final Map<ResourceLocation, CropData> CACHE = new HashMap<>();

	/**
	 * Each vanilla sapling maps to its leaves block, which serves as both the crop block and the
	 * drop; extension leaves are checked first, so they override this table.
	 */
	private static final Map<Item, Block> SAPLING_LEAVES = Map.ofEntries(
			Map.entry(Items.OAK_SAPLING, Blocks.OAK_LEAVES),
			Map.entry(Items.SPRUCE_SAPLING, Blocks.SPRUCE_LEAVES),
			Map.entry(Items.BIRCH_SAPLING, Blocks.BIRCH_LEAVES),
			Map.entry(Items.JUNGLE_SAPLING, Blocks.JUNGLE_LEAVES),
			Map.entry(Items.ACACIA_SAPLING, Blocks.ACACIA_LEAVES),
			Map.entry(Items.DARK_OAK_SAPLING, Blocks.DARK_OAK_LEAVES),
			Map.entry(Items.MANGROVE_PROPAGULE, Blocks.MANGROVE_LEAVES),
			Map.entry(Items.CHERRY_SAPLING, Blocks.CHERRY_LEAVES)
	);

	private CropAnalyzer() {
	}

	/**
	 * Needs a ServerLevel only because loot tables are rolled against it; an empty stack or an
	 * item without a registry key yields empty.
	 */
	public static Optional<CropData> getCropData(ServerLevel level, ItemStack seedStack) {
		if (seedStack.isEmpty())
			return Optional.empty();

		ResourceLocation seedId = BuiltInRegistries.ITEM.getKey(seedStack.getItem());

		if (seedId == null)
			return Optional.empty();

		CropData cached = CACHE.get(seedId);

		if (cached != null)
			return Optional.of(cached);

		// Special rules run before the block search, so their fixed drop lists take precedence
		// over sampled loot for every item they match.
		Optional<CropData> specialData = createSpecialCropData(seedId, seedStack);

		if (specialData.isPresent()) {
			CACHE.put(seedId, specialData.get());
			return specialData;
		}

		return findCropBlock(seedStack.getItem(), seedId)
				.flatMap(cropBlock -> analyzeCrop(level, seedStack.getItem(), cropBlock))
				.map(analyzed -> {
					CACHE.put(seedId, analyzed);
					return analyzed;
				});
	}

	/**
	 * Unlike getCropData this rolls no loot; a generic crop gets fixed ranges of 1 to 4 main drops
	 * and 1 to 3 seeds.
	 */
	public static List<ProductionDrop> getPreviewDrops(ItemStack seedStack) {
		if (seedStack.isEmpty())
			return List.of();

		ResourceLocation seedId = BuiltInRegistries.ITEM.getKey(seedStack.getItem());

		if (seedId == null)
			return List.of();

		Optional<CropData> specialData = createSpecialCropData(seedId, seedStack);

		if (specialData.isPresent())
			return specialData.get().drops();

		Optional<Block> cropBlock = findCropBlock(seedStack.getItem(), seedId);

		if (cropBlock.isEmpty())
			return List.of();

		// Falls back to the seed itself when no item matches the stripped name.
		Item mainDrop = findPreviewMainDrop(seedId).orElse(seedStack.getItem());
		List<ProductionDrop> previewDrops = new ArrayList<>();
		previewDrops.add(new ProductionDrop(mainDrop, 1, 4, 1.0F));

		// An item that is its own main drop gets a single entry; for example the id
		// minecraft:carrot normalizes to carrot, finds Items.CARROT, and only carrots 1 to 4 are
		// listed.
		if (mainDrop != seedStack.getItem())
			previewDrops.add(new ProductionDrop(seedStack.getItem(), 1, 3, 1.0F));

		return List.copyOf(previewDrops);
	}

	/**
	 * Hard-coded states come first for items whose preview should show the fruit or a particular
	 * form rather than the block found later.
	 */
	public static Optional<BlockState> getPreviewCropState(ItemStack seedStack) {
		if (seedStack.isEmpty())
			return Optional.empty();

		if (seedStack.is(Items.PUMPKIN_SEEDS))
			return Optional.of(Blocks.PUMPKIN.defaultBlockState());

		if (seedStack.is(Items.MELON_SEEDS))
			return Optional.of(Blocks.MELON.defaultBlockState());

		if (seedStack.is(Items.KELP))
			return Optional.of(createMatureState(Blocks.KELP));

		if (seedStack.is(Items.CHORUS_FRUIT) || seedStack.is(Items.CHORUS_FLOWER))
			return Optional.of(Blocks.CHORUS_FLOWER.defaultBlockState());

		if (seedStack.is(Items.SMALL_DRIPLEAF))
			return Optional.of(Blocks.SMALL_DRIPLEAF.defaultBlockState()
					.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));

		ResourceLocation seedId = BuiltInRegistries.ITEM.getKey(seedStack.getItem());

		if (seedId == null)
			return Optional.empty();

		Optional<Block> cropBlock = findCropBlock(seedStack.getItem(), seedId);

		if (cropBlock.isEmpty())
			cropBlock = createSpecialCropData(seedId, seedStack).map(CropData::cropBlock).filter(block -> block != Blocks.AIR);

		return cropBlock.map(CropAnalyzer::createMatureState);
	}

	/**
	 * Looks for the harvested item in the seed's namespace, first under the stripped name and then
	 * with an s added; minecraft:beetroot_seeds becomes beetroot and finds Items.BEETROOT.
	 */
	private static Optional<Item> findPreviewMainDrop(ResourceLocation seedId) {
		String namespace = seedId.getNamespace();
		String base = normalizeSeedName(seedId.getPath());
		List<String> candidatePaths = List.of(base, base + "s");

		for (String candidatePath : candidatePaths) {
			Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(namespace, candidatePath));

			// The item registry yields air for unknown ids
			if (item != null && item != Items.AIR)
				return Optional.of(item);
		}

		return Optional.empty();
	}

	/**
	 * The first matching rule wins, so order matters: glow berries are caught before
	 * isSweetBerryLike, whose _berries suffix test would also match glow_berries. Name tests are
	 * substring or suffix checks on the id path, so any id containing kelp, cactus, cocoa or
	 * chorus takes those rules. inputBlock is air for items that are not block items.
	 */
	private static Optional<CropData> createSpecialCropData(ResourceLocation inputId, ItemStack inputStack) {
		Item inputItem = inputStack.getItem();
		String path = inputId.getPath();
		String namespace = inputId.getNamespace();

		Block inputBlock = inputItem instanceof BlockItem blockItem
				? blockItem.getBlock()
				: Blocks.AIR;

		Optional<CropData> extensionData = ProductionExtensionRegistry.getCropData(inputId, inputStack);

		if (extensionData.isPresent())
			return extensionData;

		Optional<Block> extensionLeaves = ProductionExtensionRegistry.getLeavesBlock(inputStack);

		if (extensionLeaves.isPresent()) {
			Block leaves = extensionLeaves.get();
			return Optional.of(new CropData(leaves, List.of(
					new ProductionDrop(leaves.asItem(), 2, 5, 1.0F)
			)));
		}

		Block leavesBlock = SAPLING_LEAVES.get(inputItem);

		if (leavesBlock != null) {
			return Optional.of(new CropData(leavesBlock, List.of(
					new ProductionDrop(leavesBlock.asItem(), 2, 5, 1.0F)
			)));
		}

		if (inputItem == Items.PINK_PETALS) {
			return createSelfProducingCrop(Blocks.PINK_PETALS, inputItem, 1, 4);
		}

		if (inputItem == Items.SMALL_DRIPLEAF) {
			return createSelfProducingCrop(Blocks.SMALL_DRIPLEAF, inputItem, 1, 3);
		}

		if (inputItem == Items.BIG_DRIPLEAF) {
			return createSelfProducingCrop(Blocks.BIG_DRIPLEAF, inputItem, 1, 3);
		}

		if (inputItem == Items.AZALEA) {
			return createSelfProducingCrop(Blocks.AZALEA, inputItem, 1, 2);
		}

		if (inputItem == Items.FLOWERING_AZALEA) {
			return createSelfProducingCrop(Blocks.FLOWERING_AZALEA, inputItem, 1, 2);
		}

		if (inputItem == Items.PITCHER_POD) {
			return Optional.of(new CropData(Blocks.PITCHER_CROP, List.of(
					new ProductionDrop(Items.PITCHER_PLANT, 1, 1, 1.0F)
			)));
		}

		// Melon-like inputs keep their own block and give 3 to 7 slices every time plus 1 to 3
		// seeds at 65%; a namespace without its own slice or seed item falls back to vanilla
		// slices and the input item.
		if (isMelonLike(path, inputBlock)) {
			Item melonDrop = findItem(namespace, "melon_slice", "melon")
					.orElse(Items.MELON_SLICE);
			Item seedDrop = findItem(namespace, "melon_seeds", "melon_seed")
					.orElse(inputItem);

			return Optional.of(new CropData(inputBlock, List.of(
					new ProductionDrop(melonDrop, 3, 7, 1.0F),
					new ProductionDrop(seedDrop, 1, 3, 0.65F)
			)));
		}

		// Same scheme as melons, with 1 to 2 pumpkins and 1 to 4 seeds at 65%.
		if (isPumpkinLike(path, inputBlock)) {
			Item pumpkinDrop = findItem(namespace, "pumpkin")
					.orElse(Items.PUMPKIN);
			Item seedDrop = findItem(namespace, "pumpkin_seeds", "pumpkin_seed")
					.orElse(inputItem);

			return Optional.of(new CropData(inputBlock, List.of(
					new ProductionDrop(pumpkinDrop, 1, 2, 1.0F),
					new ProductionDrop(seedDrop, 1, 4, 0.65F)
			)));
		}

		if (inputItem == Items.SUGAR_CANE
				|| inputBlock instanceof SugarCaneBlock
				|| path.contains("sugar_cane")) {
			return Optional.of(new CropData(inputBlock, List.of(
					new ProductionDrop(inputItem, 2, 4, 1.0F)
			)));
		}

		if (inputItem == Items.BAMBOO
				|| inputBlock instanceof BambooStalkBlock
				|| inputBlock instanceof BambooSaplingBlock
				|| path.endsWith("bamboo")) {
			return Optional.of(new CropData(inputBlock, List.of(
					new ProductionDrop(Items.BAMBOO, 2, 6, 1.0F)
			)));
		}

		if (inputItem == Items.GLOW_BERRIES
				|| path.contains("glow_berr")) {
			return Optional.of(new CropData(inputBlock, List.of(
					new ProductionDrop(inputItem, 2, 3, 1.0F)
			)));
		}

		if (inputItem == Items.CACTUS
				|| path.contains("cactus")) {
			return Optional.of(new CropData(inputBlock, List.of(
					new ProductionDrop(inputItem, 2, 4, 1.0F)
			)));
		}

		if (inputItem == Items.KELP
				|| inputBlock instanceof KelpBlock
				|| path.contains("kelp")) {
			// Every kelp-like input is mapped to the vanilla kelp block and drop, whatever its
			// namespace.
			return Optional.of(new CropData(Blocks.KELP, List.of(
					new ProductionDrop(Items.KELP, 2, 5, 1.0F)
			)));
		}

		if (isSweetBerryLike(path, inputBlock)) {
			Item berryDrop = findItem(namespace, "sweet_berries", "sweet_berry", "berries", "berry")
					.orElse(inputItem);

			return Optional.of(new CropData(inputBlock, List.of(
					new ProductionDrop(berryDrop, 2, 3, 1.0F)
			)));
		}

		if (inputItem == Items.NETHER_WART
				|| inputBlock instanceof NetherWartBlock
				|| path.endsWith("nether_wart")) {
			return Optional.of(new CropData(inputBlock, List.of(
					new ProductionDrop(Items.NETHER_WART, 2, 4, 1.0F)
			)));
		}

		if (inputItem == Items.COCOA_BEANS
				|| inputBlock instanceof CocoaBlock
				|| path.contains("cocoa")) {
			return Optional.of(new CropData(inputBlock, List.of(
					new ProductionDrop(Items.COCOA_BEANS, 2, 3, 1.0F)
			)));
		}

		if (inputItem == Items.CHORUS_FLOWER
				|| inputBlock instanceof ChorusFlowerBlock
				|| path.contains("chorus")) {
			// The chorus flower drop at 20% covers the case where chorus fruit, not the flower, is
			// the input.
			return Optional.of(new CropData(Blocks.CHORUS_FLOWER, List.of(
					new ProductionDrop(Items.CHORUS_FRUIT, 2, 4, 1.0F),
					new ProductionDrop(Items.CHORUS_FLOWER, 1, 1, 0.2F)
			)));
		}

		return Optional.empty();
	}

	private static Optional<CropData> createSelfProducingCrop(
			Block cropBlock,
			Item item,
			int minCount,
			int maxCount
	) {
		return Optional.of(new CropData(cropBlock, List.of(
				new ProductionDrop(item, minCount, maxCount, 1.0F)
		)));
	}

	private static boolean isMelonLike(String path, Block inputBlock) {
		return inputBlock == Blocks.MELON
				|| inputBlock instanceof StemBlock && path.contains("melon")
				|| path.contains("melon_seed") || path.contains("melon_seeds");
	}

	private static boolean isPumpkinLike(String path, Block inputBlock) {
		return inputBlock instanceof PumpkinBlock
				|| inputBlock instanceof StemBlock && path.contains("pumpkin")
				|| path.contains("pumpkin_seed") || path.contains("pumpkin_seeds");
	}

	private static boolean isSweetBerryLike(String path, Block inputBlock) {
		return inputBlock instanceof SweetBerryBushBlock
				|| path.contains("sweet_berr")
				|| path.endsWith("_berries")
				|| path.endsWith("_berry");
	}

	/**
	 * Returns the first registered item among the given paths in one namespace, so the path order
	 * sets preference.
	 */
	private static Optional<Item> findItem(String namespace, String... paths) {
		for (String path : paths) {
			Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(namespace, path));

			// The item registry yields air for unknown ids
			if (item != null && item != Items.AIR)
				return Optional.of(item);
		}

		return Optional.empty();
	}

	/**
	 * Three stages: the item's own block if it is a supported type, then the fixed candidate ids,
	 * then a scan of the whole block registry. Preview methods repeat this scan on each call
	 * because they do not use the cache. For a non-block item foo:tomato_seeds the candidates are
	 * foo:tomato, foo:tomatos and foo:tomato_crop.
	 */
	private static Optional<Block> findCropBlock(Item seedItem, ResourceLocation seedId) {
		if (seedItem instanceof BlockItem blockItem && isSupportedCropBlock(blockItem.getBlock())) {
			return Optional.of(blockItem.getBlock());
		}

		for (ResourceLocation candidateId : cropCandidateIds(seedId)) {
			Block block = BuiltInRegistries.BLOCK.get(candidateId);

			if (isSupportedCropBlock(block))
				return Optional.of(block);
		}

		String seedBaseName = normalizeSeedName(seedId.getPath());

		// The scan keeps only supported blocks in the seed's namespace whose path loosely matches,
		// and takes the first in registry order.
		return BuiltInRegistries.BLOCK.stream()
				.filter(CropAnalyzer::isSupportedCropBlock)
				.filter(block -> {
					ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
					return blockId != null
							&& seedId.getNamespace().equals(blockId.getNamespace())
							&& namesAreSimilar(seedBaseName, blockId.getPath());
				})
				.findFirst();
	}

	/**
	 * MELON is matched by identity and pumpkins by class, so the fruit blocks themselves count as
	 * crops alongside the growing blocks.
	 */
	private static boolean isSupportedCropBlock(Block block) {
		return block instanceof CropBlock
				|| block instanceof StemBlock
				|| block instanceof SweetBerryBushBlock
				|| block instanceof NetherWartBlock
				|| block instanceof CocoaBlock
				|| block instanceof SugarCaneBlock
				|| block instanceof BambooStalkBlock
				|| block instanceof BambooSaplingBlock
				|| block instanceof ChorusFlowerBlock
				|| block == Blocks.MELON
				|| block instanceof PumpkinBlock;
	}

	private static List<ResourceLocation> cropCandidateIds(ResourceLocation seedId) {
		String namespace = seedId.getNamespace();
		String path = seedId.getPath();
		String base = normalizeSeedName(path);
		List<ResourceLocation> candidates = new ArrayList<>();

		candidates.add(ResourceLocation.fromNamespaceAndPath(namespace, base));
		candidates.add(ResourceLocation.fromNamespaceAndPath(namespace, base + "s"));
		candidates.add(ResourceLocation.fromNamespaceAndPath(namespace, base + "_crop"));

		if (base.equals("wheat"))
			candidates.add(ResourceLocation.fromNamespaceAndPath(namespace, "wheat"));

		if (base.equals("beetroot"))
			candidates.add(ResourceLocation.fromNamespaceAndPath(namespace, "beetroots"));

		// Stem blocks are added by name because melon_stem does not start with the stripped seed
		// name plus an s or _crop.
		if (base.equals("melon")) {
			candidates.add(ResourceLocation.fromNamespaceAndPath(namespace, "melon_stem"));
			candidates.add(ResourceLocation.fromNamespaceAndPath(namespace, "attached_melon_stem"));
		}

		if (base.equals("pumpkin")) {
			candidates.add(ResourceLocation.fromNamespaceAndPath(namespace, "pumpkin_stem"));
			candidates.add(ResourceLocation.fromNamespaceAndPath(namespace, "attached_pumpkin_stem"));
		}

		return candidates;
	}

	/**
	 * The LinkedHashMap keeps items in first-seen order, which becomes the order of the returned
	 * drops. An empty total after every roll gives empty, and getCropData then caches nothing.
	 */
	private static Optional<CropData> analyzeCrop(ServerLevel level, Item seedItem, Block cropBlock) {
		BlockState matureState = createMatureState(cropBlock);
		Map<Item, Integer> totals = new LinkedHashMap<>();

		for (int i = 0; i < LOOT_SAMPLE_COUNT; i++) {
			List<ItemStack> drops = matureState.getDrops(createLootParams(level, matureState));

			for (ItemStack drop : drops) {
				if (!drop.isEmpty()) {
					totals.merge(drop.getItem(), drop.getCount(), Integer::sum);
				}
			}
		}

		if (totals.isEmpty())
			return Optional.empty();

		Item mainDrop = chooseMainDrop(seedItem, totals);
		List<ProductionDrop> drops = new ArrayList<>();

		for (Map.Entry<Item, Integer> entry : totals.entrySet()) {
			Item item = entry.getKey();
			// The main drop and the seed are flagged as core, which lifts a rare result to at
			// least 35% in createDropCandidate.
			drops.add(createDropCandidate(item, entry.getValue(), item == mainDrop || item == seedItem));
		}

		return Optional.of(new CropData(cropBlock, List.copyOf(drops)));
	}

	/**
	 * Turns a sampled total into a range around the per-harvest average. Example: 96 wheat over 32
	 * rolls averages 3.0, giving min floor(2.1) = 2 and max ceil(3.9) = 4, so 2 to 4 at 100%. An
	 * average of 0.25 gives one item at 25%, or at 35% if core.
	 */
	private static ProductionDrop createDropCandidate(Item item, int sampledCount, boolean coreDrop) {
		float average = sampledCount / (float)LOOT_SAMPLE_COUNT;

		if (average >= 1.0F) {
			int min = Math.max(1, (int)Math.floor(average * 0.7F));
			int max = Math.max(min, (int)Math.ceil(average * 1.3F));

			return new ProductionDrop(item, min, max, 1.0F);
		}

		float chance = coreDrop ? Math.max(0.35F, average) : average;

		return new ProductionDrop(item, 1, 1, chance);
	}

	/**
	 * CropBlock reports its own maximum age. For other blocks each integer property named like
	 * AGE_1 (the shared age name) is set to its highest value, and on pink petals every integer
	 * property is raised.
	 */
	private static BlockState createMatureState(Block cropBlock) {
		BlockState state = cropBlock.defaultBlockState();

		if (cropBlock instanceof CropBlock crop)
			return crop.getStateForAge(crop.getMaxAge());

		// Chorus is a special case
		if (!(cropBlock instanceof ChorusFlowerBlock)) {
			for (Property<?> property : state.getProperties()) {
				if (property instanceof IntegerProperty integerProperty) {
					if (integerProperty.getName().equals(BlockStateProperties.AGE_1.getName())
							|| cropBlock == Blocks.PINK_PETALS) {
						int maxAge = integerProperty.getPossibleValues().stream().max(Integer::compareTo).orElse(0);
						state = state.setValue(integerProperty, maxAge);
					}
				}
			}
		}

		// Blocks with a berries flag are shown and sampled as carrying berries.
		if (state.hasProperty(BlockStateProperties.BERRIES))
			state = state.setValue(BlockStateProperties.BERRIES, true);

		return state;
	}

	/**
	 * Only for crops the extension registry marks as two blocks tall; the preview state is
	 * switched to its upper half, and a state without a half property yields empty.
	 */
	public static Optional<BlockState> getPreviewUpperCropState(ItemStack seedStack) {
		if (!ProductionExtensionRegistry.hasUpperCropBlock(seedStack))
			return Optional.empty();

		return getPreviewCropState(seedStack)
				.filter(state -> state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF))
				.map(state -> state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
	}

	/**
	 * Rolls happen at the centre of the origin block with an empty hand and no block entity, so
	 * tool-dependent loot sees no tool.
	 */
	private static LootParams.Builder createLootParams(ServerLevel level, BlockState state) {
		return new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(BlockPos.ZERO))
				.withParameter(LootContextParams.BLOCK_STATE, state)
				.withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
				.withOptionalParameter(LootContextParams.BLOCK_ENTITY, null);
	}

	/**
	 * Picks the item with the highest sampled total other than the seed; the seed is returned only
	 * when it was the sole drop.
	 */
	private static Item chooseMainDrop(Item seedItem, Map<Item, Integer> totals) {
		return totals.entrySet().stream()
				.filter(entry -> entry.getKey() != seedItem)
				.max(Map.Entry.comparingByValue())
				.map(Map.Entry::getKey)
				.orElse(seedItem);
	}

	/**
	 * Each suffix is stripped at most once and in this order, so corn_kernels becomes corn and
	 * wheat_seeds becomes wheat.
	 */
	private static String normalizeSeedName(String path) {
		String result = stripSuffix(path, "_seeds");
		result = stripSuffix(result, "_seed");
		result = stripSuffix(result, "_kernels");

		return stripSuffix(result, "_kernel");
	}

	/**
	 * The containment test alone accepts everything the first three do, so any block path
	 * containing the seed name matches; an empty name, from a path that is just _seeds, matches
	 * every block.
	 */
	private static boolean namesAreSimilar(String seedName, String cropPath) {
		return cropPath.equals(seedName)
				|| cropPath.equals(seedName + "s")
				|| cropPath.equals(seedName + "_crop")
				|| cropPath.contains(seedName);
	}

	private static String stripSuffix(String value, String suffix) {
		return value.endsWith(suffix)
				? value.substring(0, value.length() - suffix.length())
				: value;
	}
}
