/*
 * Registers every block-entity type of the mod in the oblelix namespace, pairing each entity
 * class's constructor with the blocks allowed to host it. Loading the class runs the field
 * initializers in declaration order, and each one adds a deferred entry to BLOCK_ENTITIES.
 * register then attaches that list to the mod event bus. When the registry event fires, each
 * builder lambda looks up its blocks in ModBlocks and builds the type. Other code reads the types
 * later through the public Supplier fields. One type is shared by 36 decorative house blocks, and
 * the water and lava houses share a static type through their fluid base class.
 */
package com.oblelix.registry;

import com.oblelix.blockentity.BeehiveHouseBlockEntity;
import com.oblelix.blockentity.BlazeHouseBlockEntity;
import com.oblelix.blockentity.BreakerHouseBlockEntity;
import com.oblelix.blockentity.BreezeHouseBlockEntity;
import com.oblelix.blockentity.CartographyHouseBlockEntity;
import com.oblelix.blockentity.CatHouseBlockEntity;
import com.oblelix.blockentity.ChickenHouseBlockEntity;
import com.oblelix.blockentity.ChunkHouseBlockEntity;
import com.oblelix.blockentity.CollectionHouseBlockEntity;
import com.oblelix.blockentity.CompactBlockBlockEntity;
import com.oblelix.blockentity.CompactHouseBlockEntity;
import com.oblelix.blockentity.CompactStorageHouseBlockEntity;
import com.oblelix.blockentity.CostumeHouseBlockEntity;
import com.oblelix.blockentity.CraftHouseBlockEntity;
import com.oblelix.blockentity.CreeperHouseBlockEntity;
import com.oblelix.blockentity.CureHouseBlockEntity;
import com.oblelix.blockentity.DismantlingHouseBlockEntity;
import com.oblelix.blockentity.DisposalHouseBlockEntity;
import com.oblelix.blockentity.DjHouseBlockEntity;
import com.oblelix.blockentity.ElevatorHouseBlockEntity;
import com.oblelix.blockentity.EnchantHouseBlockEntity;
import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.blockentity.ExperienceHouseBlockEntity;
import com.oblelix.blockentity.FamilyHouseBlockEntity;
import com.oblelix.blockentity.FarmingHouseBlockEntity;
import com.oblelix.blockentity.FeedingHouseBlockEntity;
import com.oblelix.blockentity.FishingHouseBlockEntity;
import com.oblelix.blockentity.FluidHouseBlockEntity;
import com.oblelix.blockentity.FrogHouseBlockEntity;
import com.oblelix.blockentity.FurnaceHouseBlockEntity;
import com.oblelix.blockentity.GhastHouseBlockEntity;
import com.oblelix.blockentity.GrindstoneHouseBlockEntity;
import com.oblelix.blockentity.HopperHouseBlockEntity;
import com.oblelix.blockentity.HouseBlockEntity;
import com.oblelix.blockentity.IronHouseBlockEntity;
import com.oblelix.blockentity.LavaHouseBlockEntity;
import com.oblelix.blockentity.LoggingHouseBlockEntity;
import com.oblelix.blockentity.MiningHouseBlockEntity;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.blockentity.ObserverHouseBlockEntity;
import com.oblelix.blockentity.PiglinHouseBlockEntity;
import com.oblelix.blockentity.PillagerHouseBlockEntity;
import com.oblelix.blockentity.PlacerHouseBlockEntity;
import com.oblelix.blockentity.ShulkerHouseBlockEntity;
import com.oblelix.blockentity.SkeletonHouseBlockEntity;
import com.oblelix.blockentity.SnifferHouseBlockEntity;
import com.oblelix.blockentity.SpawnerHouseBlockEntity;
import com.oblelix.blockentity.SpeakerHouseBlockEntity;
import com.oblelix.blockentity.TeleporterHouseBlockEntity;
import com.oblelix.blockentity.TradingHouseBlockEntity;
import com.oblelix.blockentity.TradingTableBlockEntity;
import com.oblelix.blockentity.WaterHouseBlockEntity;
import com.oblelix.blockentity.WitchHouseBlockEntity;
import com.oblelix.blockentity.WoolHouseBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All block-entity types of the mod and the blocks each one covers.
 */
public final class ModBlockEntities {

    /**
     * Entries go into the block-entity-type registry under the "oblelix" namespace, so an id
     * below such as "mining_house" becomes oblelix:mining_house. Nothing is built when this
     * class loads. Each builder lambda runs only when the registry event fires, which happens
     * after blocks are registered. That is why every ModBlocks get() call sits inside a lambda: in
     * a field initializer it would run before the block exists.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "oblelix");

    /**
     * Every entry below follows this pattern. register takes the id path and a builder lambda, and
     * returns a holder used as a Supplier; its get() yields the built type only after the registry
     * event has bound it. Builder.of pairs a factory, called with a BlockPos and a BlockState,
     * with the blocks that may host the entity. build(null) supplies no data-fixer type, so saved
     * data of this type gets no data-fixer upgrades. BLOCK_ENTITIES must stay declared above these
     * fields, because an initializer may not read a static field declared after it.
     */
    public static final Supplier<BlockEntityType<MiningHouseBlockEntity>> MINING_HOUSE =
            BLOCK_ENTITIES.register("mining_house", () -> BlockEntityType.Builder
                    .of(MiningHouseBlockEntity::new, ModBlocks.MINING_HOUSE.get())
                    .build(null));

    /**
     * One shared type covers 36 blocks: 11 wood, plant or nether-wood variants, 2 mushrooms, 16
     * colours and 7 stone or brick variants, and all of them create HouseBlockEntity. The game
     * accepts an entity of this type only at a block in this list, so a new plain house variant
     * must be appended here or its entity is not accepted. Every such entity is saved under
     * oblelix:oak_house, whichever block hosts it.
     */
    public static final Supplier<BlockEntityType<HouseBlockEntity>> OAK_HOUSE =
            BLOCK_ENTITIES.register("oak_house", () -> BlockEntityType.Builder
                    .of(HouseBlockEntity::new,
                            ModBlocks.OAK_HOUSE.get(),
                            ModBlocks.BIRCH_HOUSE.get(),
                            ModBlocks.DARK_OAK_HOUSE.get(),
                            ModBlocks.SPRUCE_HOUSE.get(),
                            ModBlocks.JUNGLE_HOUSE.get(),
                            ModBlocks.ACACIA_HOUSE.get(),
                            ModBlocks.MANGROVE_HOUSE.get(),
                            ModBlocks.CHERRY_HOUSE.get(),
                            ModBlocks.CRIMSON_HOUSE.get(),
                            ModBlocks.WARPED_HOUSE.get(),
                            ModBlocks.BAMBOO_HOUSE.get(),
                            ModBlocks.RED_MUSHROOM_HOUSE.get(),
                            ModBlocks.BROWN_MUSHROOM_HOUSE.get(),
                            ModBlocks.WHITE_HOUSE.get(),
                            ModBlocks.LIGHT_GRAY_HOUSE.get(),
                            ModBlocks.GRAY_HOUSE.get(),
                            ModBlocks.BLACK_HOUSE.get(),
                            ModBlocks.BROWN_HOUSE.get(),
                            ModBlocks.RED_HOUSE.get(),
                            ModBlocks.ORANGE_HOUSE.get(),
                            ModBlocks.YELLOW_HOUSE.get(),
                            ModBlocks.LIME_HOUSE.get(),
                            ModBlocks.GREEN_HOUSE.get(),
                            ModBlocks.CYAN_HOUSE.get(),
                            ModBlocks.LIGHT_BLUE_HOUSE.get(),
                            ModBlocks.BLUE_HOUSE.get(),
                            ModBlocks.PURPLE_HOUSE.get(),
                            ModBlocks.MAGENTA_HOUSE.get(),
                            ModBlocks.PINK_HOUSE.get(),
                            ModBlocks.NETHER_BRICK_HOUSE.get(),
                            ModBlocks.ANDESITE_HOUSE.get(),
                            ModBlocks.DIORITE_HOUSE.get(),
                            ModBlocks.GRANITE_HOUSE.get(),
                            ModBlocks.STONE_BRICK_HOUSE.get(),
                            ModBlocks.SANDSTONE_HOUSE.get(),
                            ModBlocks.BRICK_HOUSE.get())
                    .build(null));

    /**
     * From here on, each entry binds one entity class to exactly one block, so the entity is valid
     * only at that block.
     */
    public static final Supplier<BlockEntityType<IronHouseBlockEntity>> IRON_HOUSE =
            BLOCK_ENTITIES.register("iron_house", () -> BlockEntityType.Builder
                    .of(IronHouseBlockEntity::new, ModBlocks.IRON_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.FARMING_HOUSE, so placing FarmingHouseBlockEntity elsewhere fails
     * the validity check.
     */
    public static final Supplier<BlockEntityType<FarmingHouseBlockEntity>> FARMING_HOUSE =
            BLOCK_ENTITIES.register("farming_house", () -> BlockEntityType.Builder
                    .of(FarmingHouseBlockEntity::new, ModBlocks.FARMING_HOUSE.get())
                    .build(null));

    /**
     * The id shulker_house is the path saved with each entity of this type, so renaming it breaks
     * loading of existing worlds.
     */
    public static final Supplier<BlockEntityType<ShulkerHouseBlockEntity>> SHULKER_HOUSE =
            BLOCK_ENTITIES.register("shulker_house", () -> BlockEntityType.Builder
                    .of(ShulkerHouseBlockEntity::new, ModBlocks.SHULKER_HOUSE.get())
                    .build(null));

    /**
     * The factory's class must match the type parameter LoggingHouseBlockEntity, or this will not
     * compile.
     */
    public static final Supplier<BlockEntityType<LoggingHouseBlockEntity>> LOGGING_HOUSE =
            BLOCK_ENTITIES.register("logging_house", () -> BlockEntityType.Builder
                    .of(LoggingHouseBlockEntity::new, ModBlocks.LOGGING_HOUSE.get())
                    .build(null));

    /**
     * The explicit <FluidHouseBlockEntity> widens the type parameter. The factory still creates
     * WaterHouseBlockEntity, but the field is BlockEntityType<FluidHouseBlockEntity>, so code
     * using this type sees only the shared fluid base. This compiles only while
     * WaterHouseBlockEntity is FluidHouseBlockEntity or a subtype of it.
     */
    public static final Supplier<BlockEntityType<FluidHouseBlockEntity>> WATER_HOUSE =
            BLOCK_ENTITIES.register("water_house", () -> BlockEntityType.Builder
                    .<FluidHouseBlockEntity>of(WaterHouseBlockEntity::new, ModBlocks.WATER_HOUSE.get())
                    .build(null));

    /**
     * This uses the same widening as WATER_HOUSE, so both fields have the same static type and
     * either fits where a BlockEntityType<FluidHouseBlockEntity> is expected. They remain two
     * separate registry entries, with different ids and block sets.
     */
    public static final Supplier<BlockEntityType<FluidHouseBlockEntity>> LAVA_HOUSE =
            BLOCK_ENTITIES.register("lava_house", () -> BlockEntityType.Builder
                    .<FluidHouseBlockEntity>of(LavaHouseBlockEntity::new, ModBlocks.LAVA_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.SPAWNER_HOUSE.
     */
    public static final Supplier<BlockEntityType<SpawnerHouseBlockEntity>> SPAWNER_HOUSE =
            BLOCK_ENTITIES.register("spawner_house", () -> BlockEntityType.Builder
                    .of(SpawnerHouseBlockEntity::new, ModBlocks.SPAWNER_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.FEEDING_HOUSE.
     */
    public static final Supplier<BlockEntityType<FeedingHouseBlockEntity>> FEEDING_HOUSE =
            BLOCK_ENTITIES.register("feeding_house", () -> BlockEntityType.Builder
                    .of(FeedingHouseBlockEntity::new, ModBlocks.FEEDING_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.FAMILY_HOUSE.
     */
    public static final Supplier<BlockEntityType<FamilyHouseBlockEntity>> FAMILY_HOUSE =
            BLOCK_ENTITIES.register("family_house", () -> BlockEntityType.Builder
                    .of(FamilyHouseBlockEntity::new, ModBlocks.FAMILY_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.FROG_HOUSE.
     */
    public static final Supplier<BlockEntityType<FrogHouseBlockEntity>> FROG_HOUSE =
            BLOCK_ENTITIES.register("frog_house", () -> BlockEntityType.Builder
                    .of(FrogHouseBlockEntity::new, ModBlocks.FROG_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.WOOL_HOUSE.
     */
    public static final Supplier<BlockEntityType<WoolHouseBlockEntity>> WOOL_HOUSE =
            BLOCK_ENTITIES.register("wool_house", () -> BlockEntityType.Builder
                    .of(WoolHouseBlockEntity::new, ModBlocks.WOOL_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.PIGLIN_HOUSE.
     */
    public static final Supplier<BlockEntityType<PiglinHouseBlockEntity>> PIGLIN_HOUSE =
            BLOCK_ENTITIES.register("piglin_house", () -> BlockEntityType.Builder
                    .of(PiglinHouseBlockEntity::new, ModBlocks.PIGLIN_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.FURNACE_HOUSE.
     */
    public static final Supplier<BlockEntityType<FurnaceHouseBlockEntity>> FURNACE_HOUSE =
            BLOCK_ENTITIES.register("furnace_house", () -> BlockEntityType.Builder
                    .of(FurnaceHouseBlockEntity::new, ModBlocks.FURNACE_HOUSE.get())
                    .build(null));

    /**
     * PLACER_HOUSE and BREAKER_HOUSE below are separate types, so each block accepts only its own
     * entity class.
     */
    public static final Supplier<BlockEntityType<PlacerHouseBlockEntity>> PLACER_HOUSE =
            BLOCK_ENTITIES.register("placer_house", () -> BlockEntityType.Builder
                    .of(PlacerHouseBlockEntity::new, ModBlocks.PLACER_HOUSE.get())
                    .build(null));

    public static final Supplier<BlockEntityType<BreakerHouseBlockEntity>> BREAKER_HOUSE =
            BLOCK_ENTITIES.register("breaker_house", () -> BlockEntityType.Builder
                    .of(BreakerHouseBlockEntity::new, ModBlocks.BREAKER_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.CURE_HOUSE.
     */
    public static final Supplier<BlockEntityType<CureHouseBlockEntity>> CURE_HOUSE =
            BLOCK_ENTITIES.register("cure_house", () -> BlockEntityType.Builder
                    .of(CureHouseBlockEntity::new, ModBlocks.CURE_HOUSE.get())
                    .build(null));

    /**
     * CRAFT_HOUSE and DISMANTLING_HOUSE below have their own ids and entity classes.
     */
    public static final Supplier<BlockEntityType<CraftHouseBlockEntity>> CRAFT_HOUSE =
            BLOCK_ENTITIES.register("craft_house", () -> BlockEntityType.Builder
                    .of(CraftHouseBlockEntity::new, ModBlocks.CRAFT_HOUSE.get())
                    .build(null));

    public static final Supplier<BlockEntityType<DismantlingHouseBlockEntity>> DISMANTLING_HOUSE =
            BLOCK_ENTITIES.register("dismantling_house", () -> BlockEntityType.Builder
                    .of(DismantlingHouseBlockEntity::new, ModBlocks.DISMANTLING_HOUSE.get())
                    .build(null));

    /**
     * ELEVATOR_HOUSE and TELEPORTER_HOUSE below are separate types, each with a single valid
     * block.
     */
    public static final Supplier<BlockEntityType<ElevatorHouseBlockEntity>> ELEVATOR_HOUSE =
            BLOCK_ENTITIES.register("elevator_house", () -> BlockEntityType.Builder
                    .of(ElevatorHouseBlockEntity::new, ModBlocks.ELEVATOR_HOUSE.get())
                    .build(null));

    public static final Supplier<BlockEntityType<TeleporterHouseBlockEntity>> TELEPORTER_HOUSE =
            BLOCK_ENTITIES.register("teleporter_house", () -> BlockEntityType.Builder
                    .of(TeleporterHouseBlockEntity::new, ModBlocks.TELEPORTER_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.CHUNK_HOUSE.
     */
    public static final Supplier<BlockEntityType<ChunkHouseBlockEntity>> CHUNK_HOUSE =
            BLOCK_ENTITIES.register("chunk_house", () -> BlockEntityType.Builder
                    .of(ChunkHouseBlockEntity::new, ModBlocks.CHUNK_HOUSE.get())
                    .build(null));

    /**
     * EXPERIENCE_HOUSE, ENCHANT_HOUSE and GRINDSTONE_HOUSE are three separate types, each bound to
     * one block.
     */
    public static final Supplier<BlockEntityType<ExperienceHouseBlockEntity>> EXPERIENCE_HOUSE =
            BLOCK_ENTITIES.register("experience_house", () -> BlockEntityType.Builder
                    .of(ExperienceHouseBlockEntity::new, ModBlocks.EXPERIENCE_HOUSE.get())
                    .build(null));

    public static final Supplier<BlockEntityType<EnchantHouseBlockEntity>> ENCHANT_HOUSE =
            BLOCK_ENTITIES.register("enchant_house", () -> BlockEntityType.Builder
                    .of(EnchantHouseBlockEntity::new, ModBlocks.ENCHANT_HOUSE.get())
                    .build(null));

    public static final Supplier<BlockEntityType<GrindstoneHouseBlockEntity>> GRINDSTONE_HOUSE =
            BLOCK_ENTITIES.register("grindstone_house", () -> BlockEntityType.Builder
                    .of(GrindstoneHouseBlockEntity::new, ModBlocks.GRINDSTONE_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.COSTUME_HOUSE.
     */
    public static final Supplier<BlockEntityType<CostumeHouseBlockEntity>> COSTUME_HOUSE =
            BLOCK_ENTITIES.register("costume_house", () -> BlockEntityType.Builder
                    .of(CostumeHouseBlockEntity::new, ModBlocks.COSTUME_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.BEEHIVE_HOUSE.
     */
    public static final Supplier<BlockEntityType<BeehiveHouseBlockEntity>> BEEHIVE_HOUSE =
            BLOCK_ENTITIES.register("beehive_house", () -> BlockEntityType.Builder
                    .of(BeehiveHouseBlockEntity::new, ModBlocks.BEEHIVE_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.CHICKEN_HOUSE.
     */
    public static final Supplier<BlockEntityType<ChickenHouseBlockEntity>> CHICKEN_HOUSE =
            BLOCK_ENTITIES.register("chicken_house", () -> BlockEntityType.Builder
                    .of(ChickenHouseBlockEntity::new, ModBlocks.CHICKEN_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.FISHING_HOUSE.
     */
    public static final Supplier<BlockEntityType<FishingHouseBlockEntity>> FISHING_HOUSE =
            BLOCK_ENTITIES.register("fishing_house", () -> BlockEntityType.Builder
                    .of(FishingHouseBlockEntity::new, ModBlocks.FISHING_HOUSE.get())
                    .build(null));

    /**
     * The field and id follow the MULTI_HOUSE block, while the factory builds
     * CartographyHouseBlockEntity. The type parameter must match the factory's class, not the
     * field name. Loaded entities find their type through the saved id oblelix:multi_house, so
     * that string has to stay unchanged for existing saves.
     */
    public static final Supplier<BlockEntityType<CartographyHouseBlockEntity>> MULTI_HOUSE =
            BLOCK_ENTITIES.register("multi_house", () -> BlockEntityType.Builder
                    .of(CartographyHouseBlockEntity::new, ModBlocks.MULTI_HOUSE.get())
                    .build(null));

    /**
     * DISPOSAL_HOUSE and COLLECTION_HOUSE below are separate types bound to their own blocks.
     */
    public static final Supplier<BlockEntityType<DisposalHouseBlockEntity>> DISPOSAL_HOUSE =
            BLOCK_ENTITIES.register("disposal_house", () -> BlockEntityType.Builder
                    .of(DisposalHouseBlockEntity::new, ModBlocks.DISPOSAL_HOUSE.get())
                    .build(null));

    public static final Supplier<BlockEntityType<CollectionHouseBlockEntity>> COLLECTION_HOUSE =
            BLOCK_ENTITIES.register("collection_house", () -> BlockEntityType.Builder
                    .of(CollectionHouseBlockEntity::new, ModBlocks.COLLECTION_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.ENDER_HOUSE.
     */
    public static final Supplier<BlockEntityType<EnderHouseBlockEntity>> ENDER_HOUSE =
            BLOCK_ENTITIES.register("ender_house", () -> BlockEntityType.Builder
                    .of(EnderHouseBlockEntity::new, ModBlocks.ENDER_HOUSE.get())
                    .build(null));

    /**
     * DJ_HOUSE and SPEAKER_HOUSE below are separate types, so neither block can host the other's
     * entity.
     */
    public static final Supplier<BlockEntityType<DjHouseBlockEntity>> DJ_HOUSE =
            BLOCK_ENTITIES.register("dj_house", () -> BlockEntityType.Builder
                    .of(DjHouseBlockEntity::new, ModBlocks.DJ_HOUSE.get())
                    .build(null));

    public static final Supplier<BlockEntityType<SpeakerHouseBlockEntity>> SPEAKER_HOUSE =
            BLOCK_ENTITIES.register("speaker_house", () -> BlockEntityType.Builder
                    .of(SpeakerHouseBlockEntity::new, ModBlocks.SPEAKER_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.SKELETON_HOUSE.
     */
    public static final Supplier<BlockEntityType<SkeletonHouseBlockEntity>> SKELETON_HOUSE =
            BLOCK_ENTITIES.register("skeleton_house", () -> BlockEntityType.Builder
                    .of(SkeletonHouseBlockEntity::new, ModBlocks.SKELETON_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.PILLAGER_HOUSE.
     */
    public static final Supplier<BlockEntityType<PillagerHouseBlockEntity>> PILLAGER_HOUSE =
            BLOCK_ENTITIES.register("pillager_house", () -> BlockEntityType.Builder
                    .of(PillagerHouseBlockEntity::new, ModBlocks.PILLAGER_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.GHAST_HOUSE.
     */
    public static final Supplier<BlockEntityType<GhastHouseBlockEntity>> GHAST_HOUSE =
            BLOCK_ENTITIES.register("ghast_house", () -> BlockEntityType.Builder
                    .of(GhastHouseBlockEntity::new, ModBlocks.GHAST_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.CREEPER_HOUSE.
     */
    public static final Supplier<BlockEntityType<CreeperHouseBlockEntity>> CREEPER_HOUSE =
            BLOCK_ENTITIES.register("creeper_house", () -> BlockEntityType.Builder
                    .of(CreeperHouseBlockEntity::new, ModBlocks.CREEPER_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.OBSERVER_HOUSE.
     */
    public static final Supplier<BlockEntityType<ObserverHouseBlockEntity>> OBSERVER_HOUSE =
            BLOCK_ENTITIES.register("observer_house", () -> BlockEntityType.Builder
                    .of(ObserverHouseBlockEntity::new, ModBlocks.OBSERVER_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.CAT_HOUSE.
     */
    public static final Supplier<BlockEntityType<CatHouseBlockEntity>> CAT_HOUSE =
            BLOCK_ENTITIES.register("cat_house", () -> BlockEntityType.Builder
                    .of(CatHouseBlockEntity::new, ModBlocks.CAT_HOUSE.get())
                    .build(null));

    /**
     * BLAZE_HOUSE and BREEZE_HOUSE below have distinct ids, classes and blocks.
     */
    public static final Supplier<BlockEntityType<BlazeHouseBlockEntity>> BLAZE_HOUSE =
            BLOCK_ENTITIES.register("blaze_house", () -> BlockEntityType.Builder
                    .of(BlazeHouseBlockEntity::new, ModBlocks.BLAZE_HOUSE.get())
                    .build(null));

    public static final Supplier<BlockEntityType<BreezeHouseBlockEntity>> BREEZE_HOUSE =
            BLOCK_ENTITIES.register("breeze_house", () -> BlockEntityType.Builder
                    .of(BreezeHouseBlockEntity::new, ModBlocks.BREEZE_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.WITCH_HOUSE.
     */
    public static final Supplier<BlockEntityType<WitchHouseBlockEntity>> WITCH_HOUSE =
            BLOCK_ENTITIES.register("witch_house", () -> BlockEntityType.Builder
                    .of(WitchHouseBlockEntity::new, ModBlocks.WITCH_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.HOPPER_HOUSE.
     */
    public static final Supplier<BlockEntityType<HopperHouseBlockEntity>> HOPPER_HOUSE =
            BLOCK_ENTITIES.register("hopper_house", () -> BlockEntityType.Builder
                    .of(HopperHouseBlockEntity::new, ModBlocks.HOPPER_HOUSE.get())
                    .build(null));

    /**
     * COMPACT_HOUSE, COMPACT_STORAGE_HOUSE and COMPACT_BLOCK are three independent types, and each
     * accepts only its own block.
     */
    public static final Supplier<BlockEntityType<CompactHouseBlockEntity>> COMPACT_HOUSE =
            BLOCK_ENTITIES.register("compact_house", () -> BlockEntityType.Builder
                    .of(CompactHouseBlockEntity::new, ModBlocks.COMPACT_HOUSE.get())
                    .build(null));

    public static final Supplier<BlockEntityType<CompactStorageHouseBlockEntity>> COMPACT_STORAGE_HOUSE =
            BLOCK_ENTITIES.register("compact_storage_house", () -> BlockEntityType.Builder
                    .of(CompactStorageHouseBlockEntity::new, ModBlocks.COMPACT_STORAGE_HOUSE.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.MOVING_HOUSE.
     */
    public static final Supplier<BlockEntityType<MovingHouseBlockEntity>> MOVING_HOUSE =
            BLOCK_ENTITIES.register("moving_house", () -> BlockEntityType.Builder
                    .of(MovingHouseBlockEntity::new, ModBlocks.MOVING_HOUSE.get())
                    .build(null));

    /**
     * This is not a house, but it is registered the same way. Its entity class is valid only at
     * ModBlocks.COMPACT_BLOCK, not at either compact house.
     */
    public static final Supplier<BlockEntityType<CompactBlockBlockEntity>> COMPACT_BLOCK =
            BLOCK_ENTITIES.register("compact_block", () -> BlockEntityType.Builder
                    .of(CompactBlockBlockEntity::new, ModBlocks.COMPACT_BLOCK.get())
                    .build(null));

    /**
     * Valid only at ModBlocks.SNIFFER_HOUSE.
     */
    public static final Supplier<BlockEntityType<SnifferHouseBlockEntity>> SNIFFER_HOUSE =
            BLOCK_ENTITIES.register("sniffer_house", () -> BlockEntityType.Builder
                    .of(SnifferHouseBlockEntity::new, ModBlocks.SNIFFER_HOUSE.get())
                    .build(null));

    /**
     * TRADING_TABLE and TRADING_HOUSE below are two distinct types with separate ids, so a table
     * entity is never valid at the house block, and a house entity is never valid at the table.
     */
    public static final Supplier<BlockEntityType<TradingTableBlockEntity>> TRADING_TABLE =
            BLOCK_ENTITIES.register("trading_table", () -> BlockEntityType.Builder
                    .of(TradingTableBlockEntity::new, ModBlocks.TRADING_TABLE.get())
                    .build(null));

    public static final Supplier<BlockEntityType<TradingHouseBlockEntity>> TRADING_HOUSE =
            BLOCK_ENTITIES.register("trading_house", () -> BlockEntityType.Builder
                    .of(TradingHouseBlockEntity::new, ModBlocks.TRADING_HOUSE.get())
                    .build(null));

    /**
     * The private constructor keeps the class a holder of static registrations that is never
     * instantiated.
     */
    private ModBlockEntities() {}

    /**
     * Call this once with the mod's own event bus, before registry events fire. The call triggers
     * class initialization if it has not happened yet, so every entry above is added to
     * BLOCK_ENTITIES before the list is attached.
     */
    public static void register(IEventBus modEventBus) {
        // This only subscribes the deferred register to the bus. The builder lambdas and their
        // ModBlocks lookups run later, when the registry event reaches it, not during this call.
        BLOCK_ENTITIES.register(modEventBus);
    }
}
