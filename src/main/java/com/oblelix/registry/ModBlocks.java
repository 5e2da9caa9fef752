/*
 * Registers each block under the "oblelix" namespace through one deferred register, and builds
 * their block properties from a few shared helpers. Every public field is the supplier returned by
 * BLOCKS.register. Its lambda runs only when the register handles the block registration event, so
 * the blocks exist only after register(bus) has attached the register to the mod event bus and
 * that event has fired. Most houses take houseProperties (stone sound, hardness 3.0, resistance
 * 6.0) or woodHouseProperties (wood sound, 2.5), while a few use their own helpers with lower
 * hardness. Every block except the trading table and the compact block glows through
 * houseLightLevel and renders emissively.
 */
package com.oblelix.registry;

import com.oblelix.block.CompactBlockBlock;
import com.oblelix.block.HopperHouseBlock;
import com.oblelix.block.HouseBlock;
import com.oblelix.block.HousePaintVariant;
import com.oblelix.block.HousePainting;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.block.MiningHouseBlock;
import com.oblelix.block.MovingHouseBlock;
import com.oblelix.block.WorkHouseBlock;
import com.oblelix.blockentity.MachineHouseType;
import com.oblelix.blockentity.WorkHouseType;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
	/**
	 * The namespace here prefixes every id passed to register below, so "mining_house" becomes
	 * oblelix:mining_house, and renaming an id string changes that block's registry id.
	 */
	public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "oblelix");

	/**
	 * Built with inline properties that match houseProperties() value for value but do not call
	 * it, so changing that helper leaves this block unchanged. noOcclusion keeps neighbouring
	 * faces from being culled against this block, and an emissiveRendering predicate that returns
	 * true for every state draws it at full brightness whatever the surrounding light.
	 */
	public static final Supplier<Block> MINING_HOUSE = BLOCKS.register("mining_house", () -> new MiningHouseBlock(
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.STONE)
					.strength(3.0F, 6.0F)
					.sound(SoundType.STONE)
					.noOcclusion()
					.lightLevel(ModBlocks::houseLightLevel)
					.emissiveRendering((state, level, pos) -> true)
	));
	/**
	 * Each painted house pairs one HousePaintVariant constant with woodHouseProperties and a map
	 * colour. The colour only sets how the block appears on maps, and several variants share one:
	 * JUNGLE, BROWN_MUSHROOM and GRANITE all use MapColor.DIRT.
	 */
	public static final Supplier<Block> OAK_HOUSE = BLOCKS.register("oak_house", () -> new HouseBlock(HousePaintVariant.OAK,
			woodHouseProperties(MapColor.WOOD)
	));
	public static final Supplier<Block> BIRCH_HOUSE = BLOCKS.register("birch_house", () -> new HouseBlock(HousePaintVariant.BIRCH,
			woodHouseProperties(MapColor.SAND)
	));
	public static final Supplier<Block> DARK_OAK_HOUSE = BLOCKS.register("dark_oak_house", () -> new HouseBlock(HousePaintVariant.DARK_OAK,
			woodHouseProperties(MapColor.COLOR_BROWN)
	));
	public static final Supplier<Block> SPRUCE_HOUSE = BLOCKS.register("spruce_house", () -> new HouseBlock(HousePaintVariant.SPRUCE,
			woodHouseProperties(MapColor.PODZOL)
	));
	public static final Supplier<Block> JUNGLE_HOUSE = BLOCKS.register("jungle_house", () -> new HouseBlock(HousePaintVariant.JUNGLE,
			woodHouseProperties(MapColor.DIRT)
	));
	public static final Supplier<Block> ACACIA_HOUSE = BLOCKS.register("acacia_house", () -> new HouseBlock(HousePaintVariant.ACACIA,
			woodHouseProperties(MapColor.COLOR_ORANGE)
	));
	public static final Supplier<Block> MANGROVE_HOUSE = BLOCKS.register("mangrove_house", () -> new HouseBlock(HousePaintVariant.MANGROVE,
			woodHouseProperties(MapColor.COLOR_RED)
	));
	public static final Supplier<Block> CHERRY_HOUSE = BLOCKS.register("cherry_house", () -> new HouseBlock(HousePaintVariant.CHERRY,
			woodHouseProperties(MapColor.TERRACOTTA_WHITE)
	));
	public static final Supplier<Block> CRIMSON_HOUSE = BLOCKS.register("crimson_house", () -> new HouseBlock(HousePaintVariant.CRIMSON,
			woodHouseProperties(MapColor.CRIMSON_STEM)
	));
	public static final Supplier<Block> WARPED_HOUSE = BLOCKS.register("warped_house", () -> new HouseBlock(HousePaintVariant.WARPED,
			woodHouseProperties(MapColor.WARPED_STEM)
	));
	public static final Supplier<Block> BAMBOO_HOUSE = BLOCKS.register("bamboo_house", () -> new HouseBlock(HousePaintVariant.BAMBOO,
			woodHouseProperties(MapColor.COLOR_YELLOW)
	));
	public static final Supplier<Block> RED_MUSHROOM_HOUSE = BLOCKS.register("red_mushroom_house", () -> new HouseBlock(HousePaintVariant.RED_MUSHROOM,
			woodHouseProperties(MapColor.COLOR_RED)
	));
	public static final Supplier<Block> BROWN_MUSHROOM_HOUSE = BLOCKS.register("brown_mushroom_house", () -> new HouseBlock(HousePaintVariant.BROWN_MUSHROOM,
			woodHouseProperties(MapColor.DIRT)
	));
	public static final Supplier<Block> WHITE_HOUSE = BLOCKS.register("white_house", () -> new HouseBlock(HousePaintVariant.WHITE,
			woodHouseProperties(MapColor.SNOW)
	));
	public static final Supplier<Block> LIGHT_GRAY_HOUSE = BLOCKS.register("light_gray_house", () -> new HouseBlock(HousePaintVariant.LIGHT_GRAY,
			woodHouseProperties(MapColor.COLOR_LIGHT_GRAY)
	));
	public static final Supplier<Block> GRAY_HOUSE = BLOCKS.register("gray_house", () -> new HouseBlock(HousePaintVariant.GRAY,
			woodHouseProperties(MapColor.COLOR_GRAY)
	));
	public static final Supplier<Block> BLACK_HOUSE = BLOCKS.register("black_house", () -> new HouseBlock(HousePaintVariant.BLACK,
			woodHouseProperties(MapColor.COLOR_BLACK)
	));
	public static final Supplier<Block> BROWN_HOUSE = BLOCKS.register("brown_house", () -> new HouseBlock(HousePaintVariant.BROWN,
			woodHouseProperties(MapColor.COLOR_BROWN)
	));
	public static final Supplier<Block> RED_HOUSE = BLOCKS.register("red_house", () -> new HouseBlock(HousePaintVariant.RED,
			woodHouseProperties(MapColor.COLOR_RED)
	));
	public static final Supplier<Block> ORANGE_HOUSE = BLOCKS.register("orange_house", () -> new HouseBlock(HousePaintVariant.ORANGE,
			woodHouseProperties(MapColor.COLOR_ORANGE)
	));
	public static final Supplier<Block> YELLOW_HOUSE = BLOCKS.register("yellow_house", () -> new HouseBlock(HousePaintVariant.YELLOW,
			woodHouseProperties(MapColor.COLOR_YELLOW)
	));
	public static final Supplier<Block> LIME_HOUSE = BLOCKS.register("lime_house", () -> new HouseBlock(HousePaintVariant.LIME,
			woodHouseProperties(MapColor.COLOR_LIGHT_GREEN)
	));
	public static final Supplier<Block> GREEN_HOUSE = BLOCKS.register("green_house", () -> new HouseBlock(HousePaintVariant.GREEN,
			woodHouseProperties(MapColor.COLOR_GREEN)
	));
	public static final Supplier<Block> CYAN_HOUSE = BLOCKS.register("cyan_house", () -> new HouseBlock(HousePaintVariant.CYAN,
			woodHouseProperties(MapColor.COLOR_CYAN)
	));
	public static final Supplier<Block> LIGHT_BLUE_HOUSE = BLOCKS.register("light_blue_house", () -> new HouseBlock(HousePaintVariant.LIGHT_BLUE,
			woodHouseProperties(MapColor.COLOR_LIGHT_BLUE)
	));
	public static final Supplier<Block> BLUE_HOUSE = BLOCKS.register("blue_house", () -> new HouseBlock(HousePaintVariant.BLUE,
			woodHouseProperties(MapColor.COLOR_BLUE)
	));
	public static final Supplier<Block> PURPLE_HOUSE = BLOCKS.register("purple_house", () -> new HouseBlock(HousePaintVariant.PURPLE,
			woodHouseProperties(MapColor.COLOR_PURPLE)
	));
	public static final Supplier<Block> MAGENTA_HOUSE = BLOCKS.register("magenta_house", () -> new HouseBlock(HousePaintVariant.MAGENTA,
			woodHouseProperties(MapColor.COLOR_MAGENTA)
	));
	public static final Supplier<Block> PINK_HOUSE = BLOCKS.register("pink_house", () -> new HouseBlock(HousePaintVariant.PINK,
			woodHouseProperties(MapColor.COLOR_PINK)
	));
	/**
	 * The stone-named variants from here through BRICK_HOUSE still go through woodHouseProperties,
	 * so they get wood sound and hardness 2.5 like the wooden ones, not the stone settings of
	 * houseProperties.
	 */
	public static final Supplier<Block> NETHER_BRICK_HOUSE = BLOCKS.register("nether_brick_house", () -> new HouseBlock(HousePaintVariant.NETHER_BRICK,
			woodHouseProperties(MapColor.NETHER)
	));
	public static final Supplier<Block> ANDESITE_HOUSE = BLOCKS.register("andesite_house", () -> new HouseBlock(HousePaintVariant.ANDESITE,
			woodHouseProperties(MapColor.STONE)
	));
	public static final Supplier<Block> DIORITE_HOUSE = BLOCKS.register("diorite_house", () -> new HouseBlock(HousePaintVariant.DIORITE,
			woodHouseProperties(MapColor.QUARTZ)
	));
	public static final Supplier<Block> GRANITE_HOUSE = BLOCKS.register("granite_house", () -> new HouseBlock(HousePaintVariant.GRANITE,
			woodHouseProperties(MapColor.DIRT)
	));
	public static final Supplier<Block> STONE_BRICK_HOUSE = BLOCKS.register("stone_brick_house", () -> new HouseBlock(HousePaintVariant.STONE_BRICK,
			woodHouseProperties(MapColor.DEEPSLATE)
	));
	public static final Supplier<Block> SANDSTONE_HOUSE = BLOCKS.register("sandstone_house", () -> new HouseBlock(HousePaintVariant.SANDSTONE,
			woodHouseProperties(MapColor.COLOR_ORANGE)
	));
	public static final Supplier<Block> BRICK_HOUSE = BLOCKS.register("brick_house", () -> new HouseBlock(HousePaintVariant.BRICK,
			woodHouseProperties(MapColor.TERRACOTTA_LIGHT_GRAY)
	));
	/**
	 * Apart from the id, the machine houses differ from each other only in the MachineHouseType
	 * constant passed with houseProperties(). Each call builds a fresh Properties object, so no
	 * two blocks share a mutable builder.
	 */
	public static final Supplier<Block> CHICKEN_HOUSE = BLOCKS.register("chicken_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.CHICKEN
	));
	public static final Supplier<Block> FISHING_HOUSE = BLOCKS.register("fishing_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.FISHING
	));
	public static final Supplier<Block> MULTI_HOUSE = BLOCKS.register("multi_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.MULTI
	));
	/**
	 * WorkHouseBlock entries share the machine houses' properties but take a WorkHouseType
	 * constant and a different block class.
	 */
	public static final Supplier<Block> IRON_HOUSE = BLOCKS.register("iron_house", () -> new WorkHouseBlock(
			houseProperties(), WorkHouseType.IRON
	));
	public static final Supplier<Block> FARMING_HOUSE = BLOCKS.register("farming_house", () -> new WorkHouseBlock(
			houseProperties(), WorkHouseType.FARMING
	));
	public static final Supplier<Block> SHULKER_HOUSE = BLOCKS.register("shulker_house", () -> new WorkHouseBlock(
			houseProperties(), WorkHouseType.SHULKER
	));
	public static final Supplier<Block> LOGGING_HOUSE = BLOCKS.register("logging_house", () -> new WorkHouseBlock(
			houseProperties(), WorkHouseType.LOGGING
	));
	public static final Supplier<Block> WATER_HOUSE = BLOCKS.register("water_house", () -> new WorkHouseBlock(
			houseProperties(), WorkHouseType.WATER
	));
	public static final Supplier<Block> LAVA_HOUSE = BLOCKS.register("lava_house", () -> new WorkHouseBlock(
			houseProperties(), WorkHouseType.LAVA
	));
	public static final Supplier<Block> SPAWNER_HOUSE = BLOCKS.register("spawner_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.SPAWNER
	));
	public static final Supplier<Block> FEEDING_HOUSE = BLOCKS.register("feeding_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.FEEDING
	));
	public static final Supplier<Block> FAMILY_HOUSE = BLOCKS.register("family_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.FAMILY
	));
	public static final Supplier<Block> FROG_HOUSE = BLOCKS.register("frog_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.FROG
	));
	public static final Supplier<Block> WOOL_HOUSE = BLOCKS.register("wool_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.WOOL
	));
	public static final Supplier<Block> PIGLIN_HOUSE = BLOCKS.register("piglin_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.PIGLIN
	));
	public static final Supplier<Block> FURNACE_HOUSE = BLOCKS.register("furnace_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.FURNACE
	));
	public static final Supplier<Block> PLACER_HOUSE = BLOCKS.register("placer_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.PLACER
	));
	public static final Supplier<Block> BREAKER_HOUSE = BLOCKS.register("breaker_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.BREAKER
	));
	public static final Supplier<Block> CURE_HOUSE = BLOCKS.register("cure_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.CURE
	));
	public static final Supplier<Block> CRAFT_HOUSE = BLOCKS.register("craft_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.CRAFT
	));
	public static final Supplier<Block> DISMANTLING_HOUSE = BLOCKS.register("dismantling_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.DISMANTLING
	));
	public static final Supplier<Block> ELEVATOR_HOUSE = BLOCKS.register("elevator_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.ELEVATOR
	));
	public static final Supplier<Block> TELEPORTER_HOUSE = BLOCKS.register("teleporter_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.TELEPORTER
	));
	public static final Supplier<Block> CHUNK_HOUSE = BLOCKS.register("chunk_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.CHUNK
	));
	public static final Supplier<Block> EXPERIENCE_HOUSE = BLOCKS.register("experience_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.EXPERIENCE
	));
	/**
	 * Uses enchantHouseProperties instead of houseProperties, which gives wood sound and hardness
	 * 1.5 in place of stone sound and 3.0/6.0, while it still glows through houseLightLevel.
	 */
	public static final Supplier<Block> ENCHANT_HOUSE = BLOCKS.register("enchant_house", () -> new MachineHouseBlock(
			enchantHouseProperties(), MachineHouseType.ENCHANT
	));
	public static final Supplier<Block> GRINDSTONE_HOUSE = BLOCKS.register("grindstone_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.GRINDSTONE
	));
	public static final Supplier<Block> COSTUME_HOUSE = BLOCKS.register("costume_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.COSTUME
	));
	/**
	 * beehiveHouseProperties gives hardness 0.6 with wood sound and keeps the glow and emissive
	 * rendering.
	 */
	public static final Supplier<Block> BEEHIVE_HOUSE = BLOCKS.register("beehive_house", () -> new MachineHouseBlock(
			beehiveHouseProperties(), MachineHouseType.BEEHIVE
	));
	public static final Supplier<Block> DISPOSAL_HOUSE = BLOCKS.register("disposal_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.DISPOSAL
	));
	public static final Supplier<Block> COLLECTION_HOUSE = BLOCKS.register("collection_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.COLLECTION
	));
	public static final Supplier<Block> ENDER_HOUSE = BLOCKS.register("ender_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.ENDER
	));
	public static final Supplier<Block> DJ_HOUSE = BLOCKS.register("dj_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.DJ
	));
	public static final Supplier<Block> SPEAKER_HOUSE = BLOCKS.register("speaker_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.SPEAKER
	));
	public static final Supplier<Block> SKELETON_HOUSE = BLOCKS.register("skeleton_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.SKELETON
	));
	public static final Supplier<Block> PILLAGER_HOUSE = BLOCKS.register("pillager_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.PILLAGER
	));
	public static final Supplier<Block> GHAST_HOUSE = BLOCKS.register("ghast_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.GHAST
	));
	public static final Supplier<Block> CREEPER_HOUSE = BLOCKS.register("creeper_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.CREEPER
	));
	public static final Supplier<Block> OBSERVER_HOUSE = BLOCKS.register("observer_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.OBSERVER
	));
	public static final Supplier<Block> CAT_HOUSE = BLOCKS.register("cat_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.CAT
	));
	public static final Supplier<Block> BLAZE_HOUSE = BLOCKS.register("blaze_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.BLAZE
	));
	public static final Supplier<Block> BREEZE_HOUSE = BLOCKS.register("breeze_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.BREEZE
	));
	public static final Supplier<Block> WITCH_HOUSE = BLOCKS.register("witch_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.WITCH
	));
	/**
	 * The hopper house has its own block class and receives only the shared properties, with no
	 * type constant.
	 */
	public static final Supplier<Block> HOPPER_HOUSE = BLOCKS.register("hopper_house", () -> new HopperHouseBlock(
			houseProperties()
	));
	public static final Supplier<Block> COMPACT_HOUSE = BLOCKS.register("compact_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.COMPACT
	));
	public static final Supplier<Block> COMPACT_STORAGE_HOUSE = BLOCKS.register("compact_storage_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.COMPACT_STORAGE
	));
	/**
	 * Like HOPPER_HOUSE, built from its own class with only houseProperties().
	 */
	public static final Supplier<Block> MOVING_HOUSE = BLOCKS.register("moving_house", () -> new MovingHouseBlock(
			houseProperties()
	));
	/**
	 * Unlike the houses, the compact block leaves out noOcclusion, lightLevel and
	 * emissiveRendering. It may therefore cull neighbouring faces, emits no light and is lit like
	 * ordinary blocks. Its hardness and resistance match the stone houses (3.0, 6.0).
	 */
	public static final Supplier<Block> COMPACT_BLOCK = BLOCKS.register("compact_block", () -> new CompactBlockBlock(
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.STONE)
					.strength(3.0F, 6.0F)
					.sound(SoundType.STONE)
	));
	public static final Supplier<Block> SNIFFER_HOUSE = BLOCKS.register("sniffer_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.SNIFFER
	));
	/**
	 * The trading table is the only MachineHouseBlock built from tradingTableProperties, which has
	 * no light function and no emissive flag, so it does not glow whatever its state.
	 */
	public static final Supplier<Block> TRADING_TABLE = BLOCKS.register("trading_table", () -> new MachineHouseBlock(
			tradingTableProperties(), MachineHouseType.TRADING_TABLE
	));
	public static final Supplier<Block> TRADING_HOUSE = BLOCKS.register("trading_house", () -> new MachineHouseBlock(
			houseProperties(), MachineHouseType.TRADING_HOUSE
	));

	/**
	 * Holds only static registrations and helpers, so it is never instantiated.
	 */
	private ModBlocks() {
	}

	/**
	 * Each call starts from Properties.of(), giving a new builder per block. strength(3.0F, 6.0F)
	 * sets destroy time 3.0 and explosion resistance 6.0. The light function is evaluated per
	 * block state, so a house's light changes with its state, as when it gains or loses
	 * camouflage.
	 */
	private static BlockBehaviour.Properties houseProperties() {
		return BlockBehaviour.Properties.of()
				.mapColor(MapColor.STONE)
				.strength(3.0F, 6.0F)
				.sound(SoundType.STONE)
				.noOcclusion()
				.lightLevel(ModBlocks::houseLightLevel)
				.emissiveRendering((state, level, pos) -> true);
	}

	/**
	 * Single-argument strength(2.5F) sets both destroy time and explosion resistance to 2.5. The
	 * map colour is the only per-block input and comes from each painted-house field above.
	 */
	private static BlockBehaviour.Properties woodHouseProperties(MapColor mapColor) {
		return BlockBehaviour.Properties.of()
				.mapColor(mapColor)
				.strength(2.5F)
				.sound(SoundType.WOOD)
				.noOcclusion()
				.lightLevel(ModBlocks::houseLightLevel)
				.emissiveRendering((state, level, pos) -> true);
	}

	/**
	 * Without lightLevel the block keeps the default light emission of 0, and without
	 * emissiveRendering it is lit like ordinary blocks. noOcclusion is still set.
	 */
	private static BlockBehaviour.Properties tradingTableProperties() {
		return BlockBehaviour.Properties.of()
				.mapColor(MapColor.WOOD)
				.strength(2.5F)
				.sound(SoundType.WOOD)
				.noOcclusion();
	}

	/**
	 * Same as woodHouseProperties with MapColor.WOOD, except that hardness and resistance are 1.5
	 * instead of 2.5.
	 */
	private static BlockBehaviour.Properties enchantHouseProperties() {
		return BlockBehaviour.Properties.of()
				.mapColor(MapColor.WOOD)
				.strength(1.5F)
				.sound(SoundType.WOOD)
				.noOcclusion()
				.lightLevel(ModBlocks::houseLightLevel)
				.emissiveRendering((state, level, pos) -> true);
	}

	/**
	 * Same pattern with hardness and resistance 0.6, the lowest value of any block registered
	 * here.
	 */
	private static BlockBehaviour.Properties beehiveHouseProperties() {
		return BlockBehaviour.Properties.of()
				.mapColor(MapColor.WOOD)
				.strength(0.6F)
				.sound(SoundType.WOOD)
				.noOcclusion()
				.lightLevel(ModBlocks::houseLightLevel)
				.emissiveRendering((state, level, pos) -> true);
	}

	// Camouflaged houses give off no light; all others glow at level 8.
	private static int houseLightLevel(BlockState state) {
		// The hasProperty check comes first because getValue throws for a property the state
		// lacks. A block using this function whose states have no CAMOUFLAGED property therefore
		// always gets 8.
		return state.hasProperty(HousePainting.CAMOUFLAGED) && state.getValue(HousePainting.CAMOUFLAGED) ? 0 : 8;
	}

	/**
	 * Call with the mod event bus during mod construction. It hooks BLOCKS to the registration
	 * event, and until that event has run the suppliers above have no block to return.
	 */
	public static void register(IEventBus bus) {
		BLOCKS.register(bus);
	}
}
