// Stand-in for Minecraft's Items: the vanilla items the mod names, registered under their minecraft: ids; block ids get BlockItems.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public class Items {
    // Item ids whose block has another id.
    private static final Map<String, String> BLOCK_OF = Map.of("cocoa_beans", "cocoa", "pitcher_pod", "pitcher_crop",
            "melon_seeds", "melon_stem", "pumpkin_seeds", "pumpkin_stem", "redstone", "redstone_wire", "string", "tripwire",
            "glow_berries", "cave_vines", "carrot", "carrots", "potato", "potatoes");
    // Blocks that have no item of their own.
    private static final List<String> NO_ITEM = List.of("air", "cave_air", "void_air", "water", "lava", "fire", "soul_fire",
            "moving_piston", "piston_head", "bubble_column", "nether_portal", "end_portal", "end_gateway", "wall_torch",
            "soul_wall_torch", "redstone_wall_torch", "tall_seagrass", "kelp_plant", "cave_vines_plant", "weeping_vines_plant",
            "twisting_vines_plant", "attached_melon_stem", "attached_pumpkin_stem", "frosted_ice");
    private static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    private static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    static {
        Blocks.AIR.getClass(); // blocks first, so block ids are known here
    }

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item GLASS_BOTTLE = item("glass_bottle", new Item.Properties());
    public static final Item ACACIA_SAPLING = item("acacia_sapling", new Item.Properties());
    public static final Item ACTIVATOR_RAIL = item("activator_rail", new Item.Properties());
    public static final Item ANDESITE = item("andesite", new Item.Properties());
    public static final Item APPLE = item("apple", new Item.Properties().food(new FoodProperties(4, 2.4F, false, 1.6F)));
    public static final Item ARROW = item("arrow", new Item.Properties());
    public static final Item AZALEA = item("azalea", new Item.Properties());
    public static final Item BAMBOO = item("bamboo", new Item.Properties());
    public static final Item BASALT = item("basalt", new Item.Properties());
    public static final Item BEETROOT = item("beetroot", new Item.Properties().food(new FoodProperties(1, 1.2F, false, 1.6F)));
    public static final Item BELL = item("bell", new Item.Properties());
    public static final Item BIG_DRIPLEAF = item("big_dripleaf", new Item.Properties());
    public static final Item BIRCH_SAPLING = item("birch_sapling", new Item.Properties());
    public static final Item BLACKSTONE = item("blackstone", new Item.Properties());
    public static final Item BLACK_WOOL = item("black_wool", new Item.Properties());
    public static final Item BLAZE_POWDER = item("blaze_powder", new Item.Properties());
    public static final Item BLAZE_ROD = item("blaze_rod", new Item.Properties());
    public static final Item BLUE_WOOL = item("blue_wool", new Item.Properties());
    public static final Item BONE = item("bone", new Item.Properties());
    public static final Item BOOK = item("book", new Item.Properties());
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item BREAD = item("bread", new Item.Properties().food(new FoodProperties(5, 6.0F, false, 1.6F)));
    public static final Item BREEZE_ROD = item("breeze_rod", new Item.Properties());
    public static final Item BROWN_MUSHROOM = item("brown_mushroom", new Item.Properties());
    public static final Item BROWN_MUSHROOM_BLOCK = item("brown_mushroom_block", new Item.Properties());
    public static final Item BROWN_WOOL = item("brown_wool", new Item.Properties());
    public static final Item CACTUS = item("cactus", new Item.Properties());
    public static final Item CARROT = item("carrot", new Item.Properties().food(new FoodProperties(3, 3.6F, false, 1.6F)));
    public static final Item CHAIN = item("chain", new Item.Properties());
    public static final Item CHARCOAL = item("charcoal", new Item.Properties());
    public static final Item CHERRY_SAPLING = item("cherry_sapling", new Item.Properties());
    public static final Item CHEST = item("chest", new Item.Properties());
    public static final Item CHEST_MINECART = item("chest_minecart", new Item.Properties().stacksTo(1));
    public static final Item CHISELED_TUFF_BRICKS = item("chiseled_tuff_bricks", new Item.Properties());
    public static final Item CHORUS_FLOWER = item("chorus_flower", new Item.Properties());
    public static final Item CHORUS_FRUIT = item("chorus_fruit", new Item.Properties().food(new FoodProperties(4, 2.4F, true, 1.6F)));
    public static final Item COAL = item("coal", new Item.Properties());
    public static final Item COBWEB = item("cobweb", new Item.Properties());
    public static final Item COCOA_BEANS = item("cocoa_beans", new Item.Properties());
    public static final Item COD = item("cod", new Item.Properties().food(new FoodProperties(2, 0.4F, false, 1.6F)));
    public static final Item COPPER_BULB = item("copper_bulb", new Item.Properties());
    public static final Item COPPER_GRATE = item("copper_grate", new Item.Properties());
    public static final Item COPPER_INGOT = item("copper_ingot", new Item.Properties());
    public static final Item CRIMSON_FUNGUS = item("crimson_fungus", new Item.Properties());
    public static final Item CRIMSON_NYLIUM = item("crimson_nylium", new Item.Properties());
    public static final Item CRIMSON_ROOTS = item("crimson_roots", new Item.Properties());
    public static final Item CRIMSON_STEM = item("crimson_stem", new Item.Properties());
    public static final Item CRYING_OBSIDIAN = item("crying_obsidian", new Item.Properties());
    public static final Item CYAN_WOOL = item("cyan_wool", new Item.Properties());
    public static final Item DARK_OAK_SAPLING = item("dark_oak_sapling", new Item.Properties());
    public static final Item DARK_PRISMARINE = item("dark_prismarine", new Item.Properties());
    public static final Item DETECTOR_RAIL = item("detector_rail", new Item.Properties());
    /**
     * No tool here gets a tool component. Mining speed and correct-tool checks therefore fall back
     * to Item's fixed 1.0 and false.
     */
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", new Item.Properties().durability(1561).attributes(weapon(4.0, -2.8)));
    public static final Item DRAGON_BREATH = item("dragon_breath", new Item.Properties().craftRemainder(GLASS_BOTTLE));
    public static final Item ECHO_SHARD = item("echo_shard", new Item.Properties());
    public static final Item EGG = item("egg", new Item.Properties().stacksTo(16));
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new EnchantedBookItem(new Item.Properties().stacksTo(1)));
    public static final Item ENDER_PEARL = item("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item END_ROD = item("end_rod", new Item.Properties());
    public static final Item END_STONE = item("end_stone", new Item.Properties());
    public static final Item END_STONE_BRICKS = item("end_stone_bricks", new Item.Properties());
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle", new Item.Properties());
    public static final Item FERMENTED_SPIDER_EYE = item("fermented_spider_eye", new Item.Properties());
    public static final Item FIREWORK_ROCKET = item("firework_rocket", new Item.Properties());
    public static final Item FIRE_CHARGE = item("fire_charge", new Item.Properties());
    public static final Item FISHING_ROD = item("fishing_rod", new Item.Properties().durability(64));
    public static final Item FLOWERING_AZALEA = item("flowering_azalea", new Item.Properties());
    public static final Item FURNACE_MINECART = item("furnace_minecart", new Item.Properties().stacksTo(1));
    public static final Item GHAST_TEAR = item("ghast_tear", new Item.Properties());
    public static final Item GLISTERING_MELON_SLICE = item("glistering_melon_slice", new Item.Properties());
    public static final Item GLOWSTONE = item("glowstone", new Item.Properties());
    public static final Item GLOW_BERRIES = item("glow_berries", new Item.Properties().food(new FoodProperties(2, 0.4F, false, 1.6F)));
    /**
     * None of these food values carry status effects. In Minecraft, the golden apple, pufferfish,
     * rotten flesh and spider eye apply effects when eaten.
     */
    public static final Item GOLDEN_APPLE = item("golden_apple", new Item.Properties().food(new FoodProperties(4, 9.6F, true, 1.6F)));
    public static final Item GOLD_INGOT = item("gold_ingot", new Item.Properties());
    public static final Item GRAVEL = item("gravel", new Item.Properties());
    public static final Item GRAY_WOOL = item("gray_wool", new Item.Properties());
    public static final Item GREEN_WOOL = item("green_wool", new Item.Properties());
    public static final Item GUNPOWDER = item("gunpowder", new Item.Properties());
    public static final Item HONEY_BLOCK = item("honey_block", new Item.Properties());
    public static final Item HONEY_BOTTLE = item("honey_bottle", new Item.Properties().stacksTo(16).food(new FoodProperties(6, 1.2F, true, 1.6F)).craftRemainder(GLASS_BOTTLE));
    public static final Item HOPPER = item("hopper", new Item.Properties());
    public static final Item HOPPER_MINECART = item("hopper_minecart", new Item.Properties().stacksTo(1));
    public static final Item INK_SAC = item("ink_sac", new Item.Properties());
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(new Item.Properties().durability(250).attributes(weapon(8.0, -3.1))));
    public static final Item IRON_HOE = item("iron_hoe", new Item.Properties().durability(250).attributes(weapon(0.0, -1.0)));
    public static final Item IRON_INGOT = item("iron_ingot", new Item.Properties());
    public static final Item IRON_NUGGET = item("iron_nugget", new Item.Properties());
    public static final Item IRON_PICKAXE = item("iron_pickaxe", new Item.Properties().durability(250).attributes(weapon(3.0, -2.8)));
    public static final Item IRON_SHOVEL = item("iron_shovel", new Item.Properties().durability(250).attributes(weapon(3.5, -3.0)));
    public static final Item IRON_SWORD = item("iron_sword", new Item.Properties().durability(250).attributes(weapon(5.0, -2.4)));
    public static final Item JUNGLE_SAPLING = item("jungle_sapling", new Item.Properties());
    public static final Item KELP = item("kelp", new Item.Properties());
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
    public static final Item LIGHT_BLUE_WOOL = item("light_blue_wool", new Item.Properties());
    public static final Item LIGHT_GRAY_WOOL = item("light_gray_wool", new Item.Properties());
    public static final Item LIME_WOOL = item("lime_wool", new Item.Properties());
    public static final Item LINGERING_POTION = item("lingering_potion", new Item.Properties().stacksTo(1));
    public static final Item MAGENTA_WOOL = item("magenta_wool", new Item.Properties());
    public static final Item MAGMA_CREAM = item("magma_cream", new Item.Properties());
    public static final Item MANGROVE_PROPAGULE = item("mangrove_propagule", new Item.Properties());
    public static final Item MELON_SEEDS = item("melon_seeds", new Item.Properties());
    public static final Item MELON_SLICE = item("melon_slice", new Item.Properties().food(new FoodProperties(2, 1.2F, false, 1.6F)));
    public static final Item MILK_BUCKET = item("milk_bucket", new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    public static final Item MINECART = item("minecart", new Item.Properties().stacksTo(1));
    public static final Item MUSHROOM_STEM = item("mushroom_stem", new Item.Properties());
    public static final Item NAME_TAG = item("name_tag", new Item.Properties());
    public static final Item NAUTILUS_SHELL = item("nautilus_shell", new Item.Properties());
    public static final Item NETHERRACK = item("netherrack", new Item.Properties());
    public static final Item NETHER_BRICK = item("nether_brick", new Item.Properties());
    public static final Item NETHER_BRICKS = item("nether_bricks", new Item.Properties());
    public static final Item NETHER_SPROUTS = item("nether_sprouts", new Item.Properties());
    public static final Item NETHER_WART = item("nether_wart", new Item.Properties());
    public static final Item NETHER_WART_BLOCK = item("nether_wart_block", new Item.Properties());
    public static final Item OAK_FENCE = item("oak_fence", new Item.Properties());
    public static final Item OAK_PLANKS = item("oak_planks", new Item.Properties());
    public static final Item OAK_SAPLING = item("oak_sapling", new Item.Properties());
    public static final Item OBSIDIAN = item("obsidian", new Item.Properties());
    public static final Item OCHRE_FROGLIGHT = item("ochre_froglight", new Item.Properties());
    public static final Item ORANGE_WOOL = item("orange_wool", new Item.Properties());
    public static final Item PEARLESCENT_FROGLIGHT = item("pearlescent_froglight", new Item.Properties());
    public static final Item PHANTOM_MEMBRANE = item("phantom_membrane", new Item.Properties());
    public static final Item PINK_PETALS = item("pink_petals", new Item.Properties());
    public static final Item PINK_WOOL = item("pink_wool", new Item.Properties());
    public static final Item PITCHER_PLANT = item("pitcher_plant", new Item.Properties());
    public static final Item PITCHER_POD = item("pitcher_pod", new Item.Properties());
    public static final Item POLISHED_TUFF = item("polished_tuff", new Item.Properties());
    public static final Item POPPED_CHORUS_FRUIT = item("popped_chorus_fruit", new Item.Properties());
    public static final Item POPPY = item("poppy", new Item.Properties());
    public static final Item POTATO = item("potato", new Item.Properties().food(new FoodProperties(1, 0.6F, false, 1.6F)));
    public static final Item POTION = item("potion", new Item.Properties().stacksTo(1));
    public static final Item POWERED_RAIL = item("powered_rail", new Item.Properties());
    public static final Item PRISMARINE = item("prismarine", new Item.Properties());
    public static final Item PRISMARINE_BRICKS = item("prismarine_bricks", new Item.Properties());
    public static final Item PRISMARINE_CRYSTALS = item("prismarine_crystals", new Item.Properties());
    public static final Item PRISMARINE_SHARD = item("prismarine_shard", new Item.Properties());
    public static final Item PUFFERFISH = item("pufferfish", new Item.Properties().food(new FoodProperties(1, 0.2F, false, 1.6F)));
    public static final Item PUMPKIN = item("pumpkin", new Item.Properties());
    public static final Item PUMPKIN_SEEDS = item("pumpkin_seeds", new Item.Properties());
    public static final Item PURPLE_WOOL = item("purple_wool", new Item.Properties());
    public static final Item PURPUR_BLOCK = item("purpur_block", new Item.Properties());
    public static final Item QUARTZ = item("quartz", new Item.Properties());
    public static final Item RAIL = item("rail", new Item.Properties());
    public static final Item RAW_IRON = item("raw_iron", new Item.Properties());
    public static final Item RECOVERY_COMPASS = item("recovery_compass", new Item.Properties().stacksTo(1));
    public static final Item REDSTONE = item("redstone", new Item.Properties());
    public static final Item RED_MUSHROOM = item("red_mushroom", new Item.Properties());
    public static final Item RED_MUSHROOM_BLOCK = item("red_mushroom_block", new Item.Properties());
    public static final Item RED_NETHER_BRICKS = item("red_nether_bricks", new Item.Properties());
    public static final Item RED_WOOL = item("red_wool", new Item.Properties());
    public static final Item ROTTEN_FLESH = item("rotten_flesh", new Item.Properties().food(new FoodProperties(4, 0.8F, false, 1.6F)));
    public static final Item SALMON = item("salmon", new Item.Properties().food(new FoodProperties(2, 0.4F, false, 1.6F)));
    public static final Item SCULK = item("sculk", new Item.Properties());
    public static final Item SCULK_CATALYST = item("sculk_catalyst", new Item.Properties());
    public static final Item SCULK_SENSOR = item("sculk_sensor", new Item.Properties());
    public static final Item SCULK_SHRIEKER = item("sculk_shrieker", new Item.Properties());
    public static final Item SCULK_VEIN = item("sculk_vein", new Item.Properties());
    public static final Item SEA_LANTERN = item("sea_lantern", new Item.Properties());
    public static final Item SHROOMLIGHT = item("shroomlight", new Item.Properties());
    public static final Item SHULKER_SHELL = item("shulker_shell", new Item.Properties());
    public static final Item SMALL_DRIPLEAF = item("small_dripleaf", new Item.Properties());
    public static final Item SMOOTH_STONE = item("smooth_stone", new Item.Properties());
    public static final Item SOUL_LANTERN = item("soul_lantern", new Item.Properties());
    public static final Item SOUL_SAND = item("soul_sand", new Item.Properties());
    public static final Item SOUL_SOIL = item("soul_soil", new Item.Properties());
    public static final Item SPECTRAL_ARROW = item("spectral_arrow", new Item.Properties());
    public static final Item SPIDER_EYE = item("spider_eye", new Item.Properties().food(new FoodProperties(2, 3.2F, false, 1.6F)));
    public static final Item SPLASH_POTION = item("splash_potion", new Item.Properties().stacksTo(1));
    public static final Item SPONGE = item("sponge", new Item.Properties());
    public static final Item SPRUCE_SAPLING = item("spruce_sapling", new Item.Properties());
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item STRING = item("string", new Item.Properties());
    public static final Item SUGAR = item("sugar", new Item.Properties());
    public static final Item SUGAR_CANE = item("sugar_cane", new Item.Properties());
    public static final Item TIPPED_ARROW = item("tipped_arrow", new Item.Properties());
    public static final Item TNT_MINECART = item("tnt_minecart", new Item.Properties().stacksTo(1));
    public static final Item TORCH = item("torch", new Item.Properties());
    public static final Item TORCHFLOWER = item("torchflower", new Item.Properties());
    public static final Item TROPICAL_FISH = item("tropical_fish", new Item.Properties().food(new FoodProperties(1, 0.2F, false, 1.6F)));
    public static final Item TUFF = item("tuff", new Item.Properties());
    public static final Item TUFF_BRICKS = item("tuff_bricks", new Item.Properties());
    public static final Item TWISTING_VINES = item("twisting_vines", new Item.Properties());
    public static final Item VERDANT_FROGLIGHT = item("verdant_froglight", new Item.Properties());
    public static final Item VILLAGER_SPAWN_EGG = register("villager_spawn_egg", new SpawnEggItem(EntityType.VILLAGER, new Item.Properties()));
    public static final Item WANDERING_TRADER_SPAWN_EGG = register("wandering_trader_spawn_egg", new SpawnEggItem(EntityType.WANDERING_TRADER, new Item.Properties()));
    public static final Item WARPED_FUNGUS = item("warped_fungus", new Item.Properties());
    public static final Item WARPED_NYLIUM = item("warped_nylium", new Item.Properties());
    public static final Item WARPED_ROOTS = item("warped_roots", new Item.Properties());
    public static final Item WARPED_STEM = item("warped_stem", new Item.Properties());
    public static final Item WARPED_WART_BLOCK = item("warped_wart_block", new Item.Properties());
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
    public static final Item WEEPING_VINES = item("weeping_vines", new Item.Properties());
    public static final Item WHITE_DYE = register("white_dye", new DyeItem(DyeColor.WHITE, new Item.Properties()));
    public static final Item WHITE_WOOL = item("white_wool", new Item.Properties());
    public static final Item WIND_CHARGE = item("wind_charge", new Item.Properties());
    public static final Item YELLOW_WOOL = item("yellow_wool", new Item.Properties());

    static {
        BY_BLOCK_AIR();
        // Each remaining minecraft: block that passes these filters gets a plain BlockItem here.
        // In Minecraft, some block items use their own classes, such as doors, beds and signs.
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (!Item.BY_BLOCK.containsKey(block) && id.getNamespace().equals("minecraft") && !NO_ITEM.contains(id.getPath())
                    && !id.getPath().startsWith("potted_") && !id.getPath().contains("_wall_") && !BuiltInRegistries.ITEM.containsKey(id)) {
                Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
            }
        }
    }

    private static void BY_BLOCK_AIR() {
        Item.BY_BLOCK.put(Blocks.AIR, AIR);
    }

    /**
     * Produces only a plain Item or a BlockItem. Items that have their own classes in Minecraft
     * lose that use behaviour here, among them the ender pearl, potions, swords, pickaxes, fishing
     * rod and minecarts.
     */
    private static Item item(String id, Item.Properties properties) {
        ResourceLocation blockId = ResourceLocation.withDefaultNamespace(BLOCK_OF.getOrDefault(id, id));
        if (BuiltInRegistries.BLOCK.containsKey(blockId) && !Item.BY_BLOCK.containsKey(BuiltInRegistries.BLOCK.get(blockId))) {
            return register(id, new BlockItem(BuiltInRegistries.BLOCK.get(blockId), properties));
        }
        return register(id, new Item(properties));
    }

    /** The main-hand attack damage and speed modifiers of a tool or weapon. */
    private static ItemAttributeModifiers weapon(double damage, double speed) {
        return ItemAttributeModifiers.EMPTY
                .withModifierAdded(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, damage, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .withModifierAdded(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
    }

    private static <T extends Item> T register(String id, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
