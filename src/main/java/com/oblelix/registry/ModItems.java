/*
 * Registers every item of the mod into one deferred item register under the "oblelix" namespace,
 * then hands that register to the mod event bus. Each public field holds the Supplier returned by
 * ITEMS.register. The lambda inside each call does not run when the class loads; it runs later,
 * when the game fills the item registry, and only then is the item built. There are three kinds of
 * entry: plain Item instances, mod-specific Item subclasses, and BlockItem wrappers around blocks
 * from ModBlocks. register must be called with the mod bus, or none of these ids ever reach the
 * item registry.
 */
package com.oblelix.registry;

import com.oblelix.costume.CostumeItem;
import com.oblelix.item.BiomeMemoryItem;
import com.oblelix.item.CompactBlockItem;
import com.oblelix.item.CompactBoxItem;
import com.oblelix.item.CoordinateMemoryItem;
import com.oblelix.item.EnchantMemoryItem;
import com.oblelix.item.HouseLinkerItem;
import com.oblelix.item.ItemMemoryItem;
import com.oblelix.item.MaterialSupplyItem;
import com.oblelix.item.MobMemoryItem;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.item.MusicPlayerItem;
import com.oblelix.item.MysteriousEggItem;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.item.PlaneItem;
import com.oblelix.item.RetrialKeyItem;
import com.oblelix.item.UniversalHammerItem;
import com.oblelix.item.ObleLixItem;
import com.oblelix.item.WeatherDollItem;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static members and has a private constructor. The first call to register, or any read
 * of a field, runs every field initializer below in order, and each one adds one id to ITEMS. When
 * adding an entry, use a new id string, because DeferredRegister rejects a name it already holds
 * and class initialization then fails.
 */
public final class ModItems {
    /**
     * This must stay the first field. Static fields initialize in declaration order, and every
     * field below calls ITEMS.register, so moving this lower would leave it null while the class
     * initializes. The "oblelix" namespace prefixes every id here; for example, "costume"
     * becomes oblelix:costume.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "oblelix");

    /**
     * CostumeItem caps a stack at 16 instead of the default 64. The sunny and rainy dolls and the
     * retrial key use the same cap.
     */
    public static final Supplier<Item> COSTUME =
            ITEMS.register("costume", () -> new CostumeItem(new Item.Properties().stacksTo(16)));

    /**
     * The arguments are a single-item stack, the entity type this item stands for, a translation
     * key, and a flag that is true here and false for the wandering trader. Its meaning is defined
     * in PackedVillagerItem. With stacksTo(1), each packed entity takes up a whole slot.
     */
    public static final Supplier<Item> PACKED_VILLAGER =
            ITEMS.register("packed_villager", () -> new PackedVillagerItem(
                    new Item.Properties().stacksTo(1),
                    EntityType.VILLAGER,
                    "item.oblelix.villager",
                    true
            ));

    /**
     * Uses the same constructor as the villager entry, but with the entity type, the translation
     * key and the final flag changed for the wandering trader. If PackedVillagerItem's constructor
     * changes, both calls must change together.
     */
    public static final Supplier<Item> PACKED_WANDERING_TRADER =
            ITEMS.register("packed_wandering_trader", () -> new PackedVillagerItem(
                    new Item.Properties().stacksTo(1),
                    EntityType.WANDERING_TRADER,
                    "item.oblelix.wandering_trader",
                    false
            ));

    /**
     * Built from ObleLixItem rather than a plain Item, so its behavior comes from that class. It
     * is limited to one per slot.
     */
    public static final Supplier<Item> VILLAGER_HOUSE =
            ITEMS.register("villager_house", () -> new ObleLixItem(new Item.Properties().stacksTo(1)));

    /**
     * A plain Item with no behavior of its own and the default stack size. Any use of it has to
     * come from recipes or from other code that checks for this item.
     */
    public static final Supplier<Item> HOUSE_CORE =
            ITEMS.register("house_core", () -> new Item(new Item.Properties()));

    /**
     * Also a plain Item, but stacksTo(1) allows only one per slot, unlike house_core.
     */
    public static final Supplier<Item> HOUSE_PAINT =
            ITEMS.register("house_paint", () -> new Item(new Item.Properties().stacksTo(1)));

    /**
     * PlaneItem takes only its properties here, and it is limited to one per stack.
     */
    public static final Supplier<Item> PLANE =
            ITEMS.register("plane", () -> new PlaneItem(new Item.Properties().stacksTo(1)));

    /**
     * MysteriousEggItem keeps the default stack size, because no stacksTo call is made.
     */
    public static final Supplier<Item> MYSTERIOUS_EGG =
            ITEMS.register("mysterious_egg", () -> new MysteriousEggItem(new Item.Properties()));

    /**
     * This is the first of the BlockItem entries, each wrapping a ModBlocks block with default
     * properties. ModBlocks.MINING_HOUSE.get() sits inside the lambda, so the block is looked up
     * only when the item is created during registration, not when this class loads. Calling get()
     * outside the lambda would ask for the block before it exists. A new house needs both a
     * ModBlocks entry and a line here.
     */
    public static final Supplier<Item> MINING_HOUSE =
            ITEMS.register("mining_house", () -> new BlockItem(ModBlocks.MINING_HOUSE.get(), new Item.Properties()));
    /**
     * Each wood-type house follows the same pattern as mining_house. The id string becomes the
     * item's registry name, so "oak_house" is oblelix:oak_house in recipes and commands.
     */
    public static final Supplier<Item> OAK_HOUSE =
            ITEMS.register("oak_house", () -> new BlockItem(ModBlocks.OAK_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> BIRCH_HOUSE =
            ITEMS.register("birch_house", () -> new BlockItem(ModBlocks.BIRCH_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> DARK_OAK_HOUSE =
            ITEMS.register("dark_oak_house", () -> new BlockItem(ModBlocks.DARK_OAK_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> SPRUCE_HOUSE =
            ITEMS.register("spruce_house", () -> new BlockItem(ModBlocks.SPRUCE_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> JUNGLE_HOUSE =
            ITEMS.register("jungle_house", () -> new BlockItem(ModBlocks.JUNGLE_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> ACACIA_HOUSE =
            ITEMS.register("acacia_house", () -> new BlockItem(ModBlocks.ACACIA_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> MANGROVE_HOUSE =
            ITEMS.register("mangrove_house", () -> new BlockItem(ModBlocks.MANGROVE_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> CHERRY_HOUSE =
            ITEMS.register("cherry_house", () -> new BlockItem(ModBlocks.CHERRY_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> CRIMSON_HOUSE =
            ITEMS.register("crimson_house", () -> new BlockItem(ModBlocks.CRIMSON_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> WARPED_HOUSE =
            ITEMS.register("warped_house", () -> new BlockItem(ModBlocks.WARPED_HOUSE.get(), new Item.Properties()));
    /**
     * Bamboo and the two mushroom houses follow the same wrapping pattern as the wood houses. Only
     * the id string and the ModBlocks field change.
     */
    public static final Supplier<Item> BAMBOO_HOUSE =
            ITEMS.register("bamboo_house", () -> new BlockItem(ModBlocks.BAMBOO_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> RED_MUSHROOM_HOUSE =
            ITEMS.register("red_mushroom_house", () -> new BlockItem(ModBlocks.RED_MUSHROOM_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> BROWN_MUSHROOM_HOUSE =
            ITEMS.register("brown_mushroom_house", () -> new BlockItem(ModBlocks.BROWN_MUSHROOM_HOUSE.get(), new Item.Properties()));
    /**
     * The next sixteen entries, white through pink, are one house per dye color. Renaming an id
     * here changes the item's registry name and breaks any data that refers to the old name.
     */
    public static final Supplier<Item> WHITE_HOUSE =
            ITEMS.register("white_house", () -> new BlockItem(ModBlocks.WHITE_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> LIGHT_GRAY_HOUSE =
            ITEMS.register("light_gray_house", () -> new BlockItem(ModBlocks.LIGHT_GRAY_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> GRAY_HOUSE =
            ITEMS.register("gray_house", () -> new BlockItem(ModBlocks.GRAY_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> BLACK_HOUSE =
            ITEMS.register("black_house", () -> new BlockItem(ModBlocks.BLACK_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> BROWN_HOUSE =
            ITEMS.register("brown_house", () -> new BlockItem(ModBlocks.BROWN_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> RED_HOUSE =
            ITEMS.register("red_house", () -> new BlockItem(ModBlocks.RED_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> ORANGE_HOUSE =
            ITEMS.register("orange_house", () -> new BlockItem(ModBlocks.ORANGE_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> YELLOW_HOUSE =
            ITEMS.register("yellow_house", () -> new BlockItem(ModBlocks.YELLOW_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> LIME_HOUSE =
            ITEMS.register("lime_house", () -> new BlockItem(ModBlocks.LIME_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> GREEN_HOUSE =
            ITEMS.register("green_house", () -> new BlockItem(ModBlocks.GREEN_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> CYAN_HOUSE =
            ITEMS.register("cyan_house", () -> new BlockItem(ModBlocks.CYAN_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> LIGHT_BLUE_HOUSE =
            ITEMS.register("light_blue_house", () -> new BlockItem(ModBlocks.LIGHT_BLUE_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> BLUE_HOUSE =
            ITEMS.register("blue_house", () -> new BlockItem(ModBlocks.BLUE_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> PURPLE_HOUSE =
            ITEMS.register("purple_house", () -> new BlockItem(ModBlocks.PURPLE_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> MAGENTA_HOUSE =
            ITEMS.register("magenta_house", () -> new BlockItem(ModBlocks.MAGENTA_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> PINK_HOUSE =
            ITEMS.register("pink_house", () -> new BlockItem(ModBlocks.PINK_HOUSE.get(), new Item.Properties()));
    /**
     * The nether brick, andesite, diorite, granite, stone brick, sandstone and brick houses are
     * stone-type variants with the same default-property BlockItem. Each keeps the default stack
     * size of 64.
     */
    public static final Supplier<Item> NETHER_BRICK_HOUSE =
            ITEMS.register("nether_brick_house", () -> new BlockItem(ModBlocks.NETHER_BRICK_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> ANDESITE_HOUSE =
            ITEMS.register("andesite_house", () -> new BlockItem(ModBlocks.ANDESITE_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> DIORITE_HOUSE =
            ITEMS.register("diorite_house", () -> new BlockItem(ModBlocks.DIORITE_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> GRANITE_HOUSE =
            ITEMS.register("granite_house", () -> new BlockItem(ModBlocks.GRANITE_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> STONE_BRICK_HOUSE =
            ITEMS.register("stone_brick_house", () -> new BlockItem(ModBlocks.STONE_BRICK_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> SANDSTONE_HOUSE =
            ITEMS.register("sandstone_house", () -> new BlockItem(ModBlocks.SANDSTONE_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> BRICK_HOUSE =
            ITEMS.register("brick_house", () -> new BlockItem(ModBlocks.BRICK_HOUSE.get(), new Item.Properties()));
    /**
     * From here the houses are named by role rather than by material. Each one is still registered
     * as a plain BlockItem, so any behavior lives in its block, not in the item.
     */
    public static final Supplier<Item> CHICKEN_HOUSE =
            ITEMS.register("chicken_house", () -> new BlockItem(ModBlocks.CHICKEN_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> FISHING_HOUSE =
            ITEMS.register("fishing_house", () -> new BlockItem(ModBlocks.FISHING_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> MULTI_HOUSE =
            ITEMS.register("multi_house", () -> new BlockItem(ModBlocks.MULTI_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> IRON_HOUSE =
            ITEMS.register("iron_house", () -> new BlockItem(ModBlocks.IRON_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> FARMING_HOUSE =
            ITEMS.register("farming_house", () -> new BlockItem(ModBlocks.FARMING_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> SHULKER_HOUSE =
            ITEMS.register("shulker_house", () -> new BlockItem(ModBlocks.SHULKER_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> LOGGING_HOUSE =
            ITEMS.register("logging_house", () -> new BlockItem(ModBlocks.LOGGING_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> WATER_HOUSE =
            ITEMS.register("water_house", () -> new BlockItem(ModBlocks.WATER_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> LAVA_HOUSE =
            ITEMS.register("lava_house", () -> new BlockItem(ModBlocks.LAVA_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> SPAWNER_HOUSE =
            ITEMS.register("spawner_house", () -> new BlockItem(ModBlocks.SPAWNER_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> FEEDING_HOUSE =
            ITEMS.register("feeding_house", () -> new BlockItem(ModBlocks.FEEDING_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> FAMILY_HOUSE =
            ITEMS.register("family_house", () -> new BlockItem(ModBlocks.FAMILY_HOUSE.get(), new Item.Properties()));
    public static final Supplier<Item> FROG_HOUSE =
            ITEMS.register("frog_house", () -> new BlockItem(ModBlocks.FROG_HOUSE.get(), new Item.Properties()));

    /**
     * Plain BlockItem like the others, so a player holding it can only place the block; nothing
     * item-specific runs here.
     */
    public static final Supplier<Item> WOOL_HOUSE =
            ITEMS.register("wool_house", () -> new BlockItem(ModBlocks.WOOL_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> PIGLIN_HOUSE =
            ITEMS.register("piglin_house", () -> new BlockItem(ModBlocks.PIGLIN_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> FURNACE_HOUSE =
            ITEMS.register("furnace_house", () -> new BlockItem(ModBlocks.FURNACE_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> PLACER_HOUSE =
            ITEMS.register("placer_house", () -> new BlockItem(ModBlocks.PLACER_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> BREAKER_HOUSE =
            ITEMS.register("breaker_house", () -> new BlockItem(ModBlocks.BREAKER_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> CURE_HOUSE =
            ITEMS.register("cure_house", () -> new BlockItem(ModBlocks.CURE_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> CRAFT_HOUSE =
            ITEMS.register("craft_house", () -> new BlockItem(ModBlocks.CRAFT_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> DISMANTLING_HOUSE =
            ITEMS.register("dismantling_house", () -> new BlockItem(ModBlocks.DISMANTLING_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> ELEVATOR_HOUSE =
            ITEMS.register("elevator_house", () -> new BlockItem(ModBlocks.ELEVATOR_HOUSE.get(), new Item.Properties()));

    /**
     * Each of the teleporter, chunk, experience and enchant entries again resolves its ModBlocks
     * field lazily, inside the lambda.
     */
    public static final Supplier<Item> TELEPORTER_HOUSE =
            ITEMS.register("teleporter_house", () -> new BlockItem(ModBlocks.TELEPORTER_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> CHUNK_HOUSE =
            ITEMS.register("chunk_house", () -> new BlockItem(ModBlocks.CHUNK_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> EXPERIENCE_HOUSE =
            ITEMS.register("experience_house", () -> new BlockItem(ModBlocks.EXPERIENCE_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> ENCHANT_HOUSE =
            ITEMS.register("enchant_house", () -> new BlockItem(ModBlocks.ENCHANT_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> GRINDSTONE_HOUSE =
            ITEMS.register("grindstone_house", () -> new BlockItem(ModBlocks.GRINDSTONE_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> COSTUME_HOUSE =
            ITEMS.register("costume_house", () -> new BlockItem(ModBlocks.COSTUME_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> BEEHIVE_HOUSE =
            ITEMS.register("beehive_house", () -> new BlockItem(ModBlocks.BEEHIVE_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> DISPOSAL_HOUSE =
            ITEMS.register("disposal_house", () -> new BlockItem(ModBlocks.DISPOSAL_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> COLLECTION_HOUSE =
            ITEMS.register("collection_house", () -> new BlockItem(ModBlocks.COLLECTION_HOUSE.get(), new Item.Properties()));

    /**
     * Any custom behavior for the ender, DJ and speaker houses sits on the block side, because the
     * item is a bare BlockItem.
     */
    public static final Supplier<Item> ENDER_HOUSE =
            ITEMS.register("ender_house", () -> new BlockItem(ModBlocks.ENDER_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> DJ_HOUSE =
            ITEMS.register("dj_house", () -> new BlockItem(ModBlocks.DJ_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> SPEAKER_HOUSE =
            ITEMS.register("speaker_house", () -> new BlockItem(ModBlocks.SPEAKER_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> SKELETON_HOUSE =
            ITEMS.register("skeleton_house", () -> new BlockItem(ModBlocks.SKELETON_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> PILLAGER_HOUSE =
            ITEMS.register("pillager_house", () -> new BlockItem(ModBlocks.PILLAGER_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> GHAST_HOUSE =
            ITEMS.register("ghast_house", () -> new BlockItem(ModBlocks.GHAST_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> CREEPER_HOUSE =
            ITEMS.register("creeper_house", () -> new BlockItem(ModBlocks.CREEPER_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> OBSERVER_HOUSE =
            ITEMS.register("observer_house", () -> new BlockItem(ModBlocks.OBSERVER_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> CAT_HOUSE =
            ITEMS.register("cat_house", () -> new BlockItem(ModBlocks.CAT_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> BLAZE_HOUSE =
            ITEMS.register("blaze_house", () -> new BlockItem(ModBlocks.BLAZE_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> BREEZE_HOUSE =
            ITEMS.register("breeze_house", () -> new BlockItem(ModBlocks.BREEZE_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> WITCH_HOUSE =
            ITEMS.register("witch_house", () -> new BlockItem(ModBlocks.WITCH_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> HOPPER_HOUSE =
            ITEMS.register("hopper_house", () -> new BlockItem(ModBlocks.HOPPER_HOUSE.get(), new Item.Properties()));

    /**
     * The compact house and compact storage house use ordinary BlockItems. The compact_block entry
     * further down uses its own item class instead.
     */
    public static final Supplier<Item> COMPACT_HOUSE =
            ITEMS.register("compact_house", () -> new BlockItem(ModBlocks.COMPACT_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> COMPACT_STORAGE_HOUSE =
            ITEMS.register("compact_storage_house", () -> new BlockItem(ModBlocks.COMPACT_STORAGE_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> MOVING_HOUSE =
            ITEMS.register("moving_house", () -> new BlockItem(ModBlocks.MOVING_HOUSE.get(), new Item.Properties()));

    public static final Supplier<Item> SNIFFER_HOUSE =
            ITEMS.register("sniffer_house", () -> new BlockItem(ModBlocks.SNIFFER_HOUSE.get(), new Item.Properties()));

    /**
     * The trading table is the one block item in this run that is not named as a house, but it is
     * registered the same way, through ModBlocks.TRADING_TABLE.
     */
    public static final Supplier<Item> TRADING_TABLE =
            ITEMS.register("trading_table", () -> new BlockItem(ModBlocks.TRADING_TABLE.get(), new Item.Properties()));

    public static final Supplier<Item> TRADING_HOUSE =
            ITEMS.register("trading_house", () -> new BlockItem(ModBlocks.TRADING_HOUSE.get(), new Item.Properties()));

    /**
     * A plain Item with no block attached, even though a spawner is a block in vanilla. Its
     * default stack size applies.
     */
    public static final Supplier<Item> EMPTY_SPAWNER =
            ITEMS.register("empty_spawner", () -> new Item(new Item.Properties()));

    /**
     * Another plain ingredient-style Item with default properties.
     */
    public static final Supplier<Item> PORTAL_SHARD =
            ITEMS.register("portal_shard", () -> new Item(new Item.Properties()));

    /**
     * RetrialKeyItem stacks to 16, so several keys can share one slot, unlike the memory items
     * below.
     */
    public static final Supplier<Item> RETRIAL_KEY =
            ITEMS.register("retrial_key", () -> new RetrialKeyItem(new Item.Properties().stacksTo(16)));

    /**
     * Starts a group of single-stack item types. stacksTo(1) gives every copy its own slot, so any
     * per-item data is kept apart in each slot.
     */
    public static final Supplier<Item> MUSIC_MEMORY =
            ITEMS.register("music_memory", () -> new MusicMemoryItem(new Item.Properties().stacksTo(1)));

    /**
     * MusicPlayerItem is also limited to one per slot, like music_memory. The link between them,
     * if any, is inside those classes.
     */
    public static final Supplier<Item> MUSIC_PLAYER =
            ITEMS.register("music_player", () -> new MusicPlayerItem(new Item.Properties().stacksTo(1)));

    /**
     * The item, coordinate, enchant, mob and biome memory entries each use their own class with a
     * stack size of 1. Only the class and the id differ between them.
     */
    public static final Supplier<Item> ITEM_MEMORY =
            ITEMS.register("item_memory", () -> new ItemMemoryItem(new Item.Properties().stacksTo(1)));

    public static final Supplier<Item> COORDINATE_MEMORY =
            ITEMS.register("coordinate_memory", () -> new CoordinateMemoryItem(new Item.Properties().stacksTo(1)));

    public static final Supplier<Item> ENCHANT_MEMORY =
            ITEMS.register("enchant_memory", () -> new EnchantMemoryItem(new Item.Properties().stacksTo(1)));

    public static final Supplier<Item> MOB_MEMORY =
            ITEMS.register("mob_memory", () -> new MobMemoryItem(new Item.Properties().stacksTo(1)));

    public static final Supplier<Item> BIOME_MEMORY =
            ITEMS.register("biome_memory", () -> new BiomeMemoryItem(new Item.Properties().stacksTo(1)));

    /**
     * HouseLinkerItem is limited to one per slot. Its linking logic is not in this registry.
     */
    public static final Supplier<Item> HOUSE_LINKER =
            ITEMS.register("house_linker", () -> new HouseLinkerItem(new Item.Properties().stacksTo(1)));

    /**
     * UniversalHammerItem is limited to one per slot. Nothing here marks it as a tool, because
     * only the stack size is set on the properties.
     */
    public static final Supplier<Item> UNIVERSAL_HAMMER =
            ITEMS.register("universal_hammer", () -> new UniversalHammerItem(new Item.Properties().stacksTo(1)));

    /* ── Compact Block items ── */

    public static final Supplier<Item> COMPACT_BOX =
            ITEMS.register("compact_box", () -> new CompactBoxItem(new Item.Properties().stacksTo(1)));

    /**
     * This is the only custom class that wraps a block. CompactBlockItem receives
     * ModBlocks.COMPACT_BLOCK.get(), resolved lazily inside the lambda like the BlockItem entries,
     * and it keeps the default stack size.
     */
    public static final Supplier<Item> COMPACT_BLOCK =
            ITEMS.register("compact_block", () -> new CompactBlockItem(ModBlocks.COMPACT_BLOCK.get(), new Item.Properties()));

    /**
     * MovingBoxItem takes only properties, no block, and is limited to one per slot, the same as
     * compact_box.
     */
    public static final Supplier<Item> MOVING_BOX =
            ITEMS.register("moving_box", () -> new MovingBoxItem(new Item.Properties().stacksTo(1)));

    /* ── Material Supply item ── */

    public static final Supplier<Item> MATERIAL_SUPPLY =
            ITEMS.register("material_supply", () -> new MaterialSupplyItem(new Item.Properties().stacksTo(1)));

    /* ── Weather Doll items ── */

    /** 晴天の人形: clear-weather doll. */
    public static final Supplier<Item> SUNNY_DOLL =
            ITEMS.register("sunny_doll", () -> new WeatherDollItem(new Item.Properties().stacksTo(16), WeatherDollItem.Weather.CLEAR));

    /** 雨の人形: rain doll, the inverse of the sunny doll. */
    public static final Supplier<Item> RAINY_DOLL =
            ITEMS.register("rainy_doll", () -> new WeatherDollItem(new Item.Properties().stacksTo(16), WeatherDollItem.Weather.INVERSE));

    /**
     * Private so the class cannot be instantiated. All access goes through the static fields and
     * register.
     */
    private ModItems() {}

    /**
     * Calling this static method first initializes the class, so every field above has already
     * been added to ITEMS before the register is attached to the bus. Call it once from the mod's
     * setup with the mod bus, not the game bus.
     */
    public static void register(IEventBus modBus) {
        // Attaching to the mod bus lets the register add its entries when the item registry is
        // built. Any entry added after that point would not be registered.
        ITEMS.register(modBus);
    }
}
