/*
 * Defines seven wandering-trader variants, each with an id, an aquatic flag, a list of structures
 * and a trade pool. configure turns an existing WanderingTrader into a variant: it tags the
 * trader's persistent data, resets its goals and effects, and rolls up to seven offers through
 * createOffers and Trade.create. The stored id is read back by fromTrader or, from serialized
 * villager data, by fromVillagerTag, and it is written by writeToVillagerTag; all of these resolve
 * ids through byId. forEnvironment picks a variant from the level's dimension or from the
 * structure piece at a position, and matchesEnvironment compares a given variant against that
 * result.
 */
package com.oblelix.entity;

import com.oblelix.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.UseItemGoal;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Declaration order matters because forEnvironment walks values() in this order and returns the
 * first structure hit. NETHER and CONTRAPTION list no structures, so NETHER is chosen by dimension
 * and CONTRAPTION is never chosen by location.
 */
public enum StructureTraderVariant {
    NETHER("nether_fortress", false, List.of()),
    END_CITY("end_city", false, List.of(BuiltinStructures.END_CITY)),
    ANCIENT_CITY("ancient_city", false, List.of(BuiltinStructures.ANCIENT_CITY)),
    OCEAN_MONUMENT("ocean_monument", true, List.of(BuiltinStructures.OCEAN_MONUMENT)),
    TRIAL_CHAMBER("trial_chamber", false, List.of(BuiltinStructures.TRIAL_CHAMBERS)),
    CONTRAPTION("contraption", false, List.of()),
    MINESHAFT("mineshaft", false, List.of(BuiltinStructures.MINESHAFT, BuiltinStructures.MINESHAFT_MESA));

    /**
     * The variant id is stored under this key, both in the trader's persistent data and in
     * villager NBT, either inside NeoForgeData or at the top level.
     */
    public static final String DATA_KEY = "ObleLixStructureTrader";
    /**
     * The value is in ticks: 48,000 at 20 per second is 40 minutes, or two in-game days of 24,000
     * ticks. configure uses it for a temporary trader's despawn delay and for the length of its
     * effects.
     */
    public static final int DESPAWN_DELAY = 48_000;

    private final String id;
    /**
     * Only OCEAN_MONUMENT sets this flag, so only that variant gets water breathing in configure.
     */
    private final boolean aquatic;
    /**
     * forEnvironment probes these structures for the variant; MINESHAFT lists both the normal and
     * the mesa mineshaft, so either one counts.
     */
    private final List<ResourceKey<Structure>> structures;

    StructureTraderVariant(String id, boolean aquatic, List<ResourceKey<Structure>> structures) {
        this.id = id;
        this.aquatic = aquatic;
        this.structures = structures;
    }

    public String id() { return id; }

    public boolean aquatic() { return aquatic; }

    public List<ResourceKey<Structure>> structures() { return structures; }

    /**
     * Each key is the id appended to a fixed prefix; for example, END_CITY yields
     * item.oblelix.wandering_trader.end_city.
     */
    public String traderTranslationKey() { return "item.oblelix.wandering_trader." + id; }
    public String locationTranslationKey() { return "location.oblelix.structure_trader." + id; }
    public String tradingHouseTranslationKey() { return "gui.oblelix.trading_house.wandering_trader." + id; }

    /**
     * Goals added by this method are removed again at its start, so calling it on a trader that
     * was already configured does not stack swim goals. When temporary is true, the despawn delay
     * and the effects last 48,000 ticks; otherwise the delay is 0 and the effects use duration -1,
     * which MobEffectInstance treats as infinite.
     */
    public void configure(WanderingTrader trader, boolean temporary) {
        // fromTrader reads this tag back, so the trader keeps its variant whenever its persistent
        // data is saved.
        trader.getPersistentData().putString(DATA_KEY, id);
        clearCustomName(trader);
        // Dropping every UseItemGoal stops the vanilla trader from drinking its potion or milk,
        // and the next two lines clear any invisibility already applied.
        trader.removeAllGoals(goal -> goal instanceof UseItemGoal);
        trader.removeEffect(MobEffects.INVISIBILITY);
        trader.setInvisible(false);
        if (this == ANCIENT_CITY) {
            trader.setSilent(true);
        }
        // The swim goal is removed for every variant first, so a trader reconfigured away from
        // OCEAN_MONUMENT loses it and repeated calls add at most one.
        trader.removeAllGoals(goal -> goal instanceof StructureTraderSwimGoal);
        if (this == OCEAN_MONUMENT) {
            // FloatGoal pushes a mob upward in water, so it is removed to stop it competing with
            // the swim goal added at priority 0, the highest priority.
            trader.removeAllGoals(goal -> goal instanceof FloatGoal);
            trader.goalSelector.addGoal(0, new StructureTraderSwimGoal(trader));
        }
        // The offer list is cleared in place and refilled, so the trader keeps none of its vanilla
        // trades.
        trader.getOffers().clear();
        trader.getOffers().addAll(createOffers(trader.getRandom()));
        // The vanilla despawn countdown runs only while the delay is above zero, so a delay of 0
        // keeps a non-temporary trader in the world.
        trader.setDespawnDelay(temporary ? DESPAWN_DELAY : 0);
        if (aquatic) {
            // Ambient and visible are both passed as false, so the effect shows no particles.
            trader.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, temporary ? DESPAWN_DELAY : -1, 0, false, false));
        }
        if (this == NETHER) {
            trader.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, temporary ? DESPAWN_DELAY : -1, 0, false, false));
        }
    }

    public static void clearCustomName(WanderingTrader trader) {
        // Passing null removes any custom name, and the visibility flag is reset along with it.
        trader.setCustomName(null);
        trader.setCustomNameVisible(false);
    }

    public MerchantOffers createOffers(RandomSource random) {
        // tradePool mostly returns List.of lists, which cannot be changed, so the shuffle runs on
        // a mutable copy.
        List<Trade> pool = new ArrayList<>(tradePool());
        // Fisher-Yates shuffle, then take the first few trades
        for (int i = pool.size() - 1; i > 0; i--) {
            // The swap index is drawn from 0..i inclusive, which gives every ordering equal odds;
            // for example, with 10 trades the first step picks from 0..9 for slot 9.
            int swap = random.nextInt(i + 1);
            Trade trade = pool.get(i);
            pool.set(i, pool.get(swap));
            pool.set(swap, trade);
        }
        MerchantOffers offers = new MerchantOffers();
        // A pool with fewer than seven trades yields all of them, and an empty pool, such as
        // CONTRAPTION without Create, yields no offers.
        for (int i = 0; i < Math.min(7, pool.size()); i++) {
            // Prices are drawn here, after the shuffle, so the random source is used first for
            // ordering and then for each chosen trade's price.
            offers.add(pool.get(i).create(random));
        }
        return offers;
    }

    /**
     * The lists are rebuilt on every call, including the ModItems.RETRIAL_KEY lookup. Some items
     * are both sold and bought, such as END_STONE, CHORUS_FRUIT and PURPUR_BLOCK in END_CITY, and
     * both trades can land in the same seven.
     */
    private List<Trade> tradePool() {
        return switch (this) {
            case NETHER -> List.of(
                    sell(Items.NETHER_WART, 8, 1, 3),
                    sell(Items.NETHER_BRICKS, 16, 1, 3),
                    sell(Items.RED_NETHER_BRICKS, 8, 2, 4),
                    sell(Items.SOUL_SAND, 8, 1, 3),
                    sell(Items.BLAZE_POWDER, 4, 3, 5),
                    sell(Items.MAGMA_CREAM, 2, 3, 5),
                    sell(Items.GLOWSTONE, 8, 3, 5),
                    sell(Items.BLAZE_ROD, 1, 6, 9),
                    sell(Items.CRIMSON_STEM, 8, 2, 4),
                    sell(Items.WARPED_STEM, 8, 2, 4),
                    sell(Items.CRIMSON_NYLIUM, 8, 2, 4),
                    sell(Items.WARPED_NYLIUM, 8, 2, 4),
                    sell(Items.NETHER_WART_BLOCK, 8, 2, 4),
                    sell(Items.WARPED_WART_BLOCK, 8, 2, 4),
                    sell(Items.SHROOMLIGHT, 4, 4, 6),
                    sell(Items.WEEPING_VINES, 8, 2, 4),
                    sell(Items.TWISTING_VINES, 8, 2, 4),
                    sell(Items.CRIMSON_FUNGUS, 4, 2, 4),
                    sell(Items.WARPED_FUNGUS, 4, 2, 4),
                    buy(Items.COAL, 16, 1, 2),
                    buy(Items.BONE, 16, 1, 2),
                    buy(Items.NETHERRACK, 32, 1, 2),
                    buy(Items.BASALT, 24, 1, 2),
                    buy(Items.SOUL_SOIL, 16, 1, 2),
                    buy(Items.CRIMSON_ROOTS, 16, 1, 2),
                    buy(Items.WARPED_ROOTS, 16, 1, 2),
                    buy(Items.NETHER_SPROUTS, 16, 1, 2)
            );
            case END_CITY -> List.of(
                    sell(Items.END_STONE, 16, 1, 3),
                    sell(Items.END_STONE_BRICKS, 12, 2, 4),
                    sell(Items.CHORUS_FRUIT, 8, 2, 4),
                    sell(Items.POPPED_CHORUS_FRUIT, 4, 2, 4),
                    sell(Items.PURPUR_BLOCK, 8, 3, 5),
                    sell(Items.END_ROD, 4, 4, 6),
                    sell(Items.DRAGON_BREATH, 1, 8, 12),
                    sell(Items.SHULKER_SHELL, 1, 16, 22),
                    sell(Items.ENDER_PEARL, 2, 4, 7),
                    buy(Items.PHANTOM_MEMBRANE, 4, 1, 2),
                    buy(Items.END_STONE, 32, 1, 2),
                    buy(Items.CHORUS_FRUIT, 16, 1, 2),
                    buy(Items.PURPUR_BLOCK, 16, 2, 3)
            );
            case ANCIENT_CITY -> List.of(
                    sell(Items.SCULK, 16, 2, 4),
                    sell(Items.SCULK_VEIN, 16, 1, 3),
                    sell(Items.SCULK_SENSOR, 2, 5, 8),
                    sell(Items.SCULK_SHRIEKER, 1, 10, 15),
                    sell(Items.SCULK_CATALYST, 1, 10, 15),
                    sell(Items.ECHO_SHARD, 1, 12, 18),
                    sell(Items.RECOVERY_COMPASS, 1, 24, 32),
                    sell(Items.SOUL_LANTERN, 4, 3, 6),
                    sell(Items.GRAY_WOOL, 16, 2, 4),
                    buy(Items.SCULK, 32, 1, 2)
            );
            case OCEAN_MONUMENT -> List.of(
                    sell(Items.PRISMARINE, 16, 1, 3),
                    sell(Items.PRISMARINE_BRICKS, 8, 2, 4),
                    sell(Items.DARK_PRISMARINE, 8, 3, 5),
                    sell(Items.SEA_LANTERN, 4, 5, 8),
                    sell(Items.PRISMARINE_CRYSTALS, 4, 2, 4),
                    sell(Items.PRISMARINE_SHARD, 8, 2, 4),
                    sell(Items.NAUTILUS_SHELL, 1, 8, 12),
                    sell(Items.SPONGE, 1, 12, 18),
                    buy(Items.COD, 16, 1, 2),
                    buy(Items.SALMON, 12, 1, 2),
                    buy(Items.TROPICAL_FISH, 6, 1, 2),
                    buy(Items.PUFFERFISH, 8, 1, 2),
                    buy(Items.KELP, 24, 1, 2),
                    buy(Items.INK_SAC, 12, 1, 2),
                    buy(Items.PRISMARINE_SHARD, 16, 1, 2)
            );
            case TRIAL_CHAMBER -> List.of(
                    sell(Items.TUFF, 16, 1, 3),
                    sell(Items.POLISHED_TUFF, 12, 2, 4),
                    sell(Items.TUFF_BRICKS, 12, 2, 4),
                    sell(Items.CHISELED_TUFF_BRICKS, 8, 3, 5),
                    sell(Items.COPPER_GRATE, 8, 3, 5),
                    sell(Items.COPPER_BULB, 4, 4, 6),
                    sell(ModItems.RETRIAL_KEY.get(), 1, 20, 28),
                    sell(Items.BREEZE_ROD, 2, 6, 9),
                    sell(Items.WIND_CHARGE, 8, 4, 7),
                    buy(Items.COPPER_INGOT, 12, 1, 2),
                    buy(Items.TUFF, 32, 1, 2),
                    buy(Items.BREEZE_ROD, 4, 3, 5),
                    buy(Items.ROTTEN_FLESH, 24, 1, 2),
                    buy(Items.BONE, 16, 1, 2),
                    buy(Items.STRING, 16, 1, 2),
                    buy(Items.SPIDER_EYE, 12, 1, 2),
                    buy(Items.GUNPOWDER, 16, 1, 2)
            );
            // These two pools come from helpers because their contents depend on whether the
            // Create mod is loaded.
            case CONTRAPTION -> contraptionTradePool();
            case MINESHAFT -> mineshaftTradePool();
        };
    }

    /**
     * Without Create loaded, even the vanilla buy trades are skipped, so the pool is empty. With
     * Create loaded, each name that resolves adds one sell trade, and the two buy trades follow,
     * for at most 16 entries.
     */
    private List<Trade> contraptionTradePool() {
        List<Trade> trades = new ArrayList<>();
        if (!ModList.get().isLoaded("create")) {
            return trades;
        }
        addCreateTrade(trades, "shaft", 16, 1, 3);
        addCreateTrade(trades, "cogwheel", 8, 2, 4);
        addCreateTrade(trades, "large_cogwheel", 4, 3, 5);
        addCreateTrade(trades, "hand_crank", 1, 3, 5);
        addCreateTrade(trades, "andesite_alloy", 8, 3, 5);
        addCreateTrade(trades, "belt_connector", 8, 2, 4);
        addCreateTrade(trades, "gearbox", 2, 4, 6);
        addCreateTrade(trades, "vertical_gearbox", 2, 4, 6);
        addCreateTrade(trades, "clutch", 1, 4, 6);
        addCreateTrade(trades, "gearshift", 1, 4, 6);
        addCreateTrade(trades, "wrench", 1, 8, 12);
        addCreateTrade(trades, "mechanical_pump", 1, 5, 7);
        addCreateTrade(trades, "fluid_pipe", 8, 2, 4);
        addCreateTrade(trades, "depot", 1, 3, 5);
        trades.add(buy(Items.ANDESITE, 16, 1, 2));
        trades.add(buy(Items.IRON_NUGGET, 16, 1, 2));
        return trades;
    }

    /**
     * Looks up create:<itemId> and adds a sell trade only if the lookup yields a real item; an id
     * that is absent or resolves to air adds nothing.
     */
    private static void addCreateTrade(List<Trade> trades, String itemId, int count, int minEmeralds, int maxEmeralds) {
        BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath("create", itemId))
                .filter(item -> item != Items.AIR)
                .ifPresent(item -> trades.add(sell(item, count, minEmeralds, maxEmeralds)));
    }

    /**
     * Sixteen vanilla trades are always present, and with Create loaded up to seven stone sells
     * are added, for at most 23 entries before createOffers keeps seven.
     */
    private List<Trade> mineshaftTradePool() {
        // The list is wrapped in an ArrayList because the Create stone trades are appended to it
        // afterwards.
        List<Trade> trades = new ArrayList<>(List.of(
                sell(Items.RAIL, 16, 1, 3),
                sell(Items.POWERED_RAIL, 6, 4, 7),
                sell(Items.DETECTOR_RAIL, 6, 3, 5),
                sell(Items.ACTIVATOR_RAIL, 6, 3, 5),
                sell(Items.COBWEB, 4, 3, 5),
                sell(Items.CHAIN, 8, 2, 4),
                sell(Items.NAME_TAG, 1, 7, 11),
                sell(Items.MINECART, 1, 4, 7),
                sell(Items.CHEST_MINECART, 1, 6, 9),
                sell(Items.FURNACE_MINECART, 1, 6, 9),
                sell(Items.HOPPER_MINECART, 1, 9, 13),
                sell(Items.TNT_MINECART, 1, 8, 12),
                sell(Items.OAK_PLANKS, 16, 1, 3),
                sell(Items.OAK_FENCE, 8, 2, 4),
                sell(Items.TORCH, 16, 1, 3),
                buy(Items.RAW_IRON, 8, 1, 2)
        ));
        if (ModList.get().isLoaded("create")) {
            addCreateStoneTrade(trades, "asurine");
            addCreateStoneTrade(trades, "crimsite");
            addCreateStoneTrade(trades, "ochrum");
            addCreateStoneTrade(trades, "veridium");
            addCreateStoneTrade(trades, "limestone");
            addCreateStoneTrade(trades, "scoria");
            addCreateStoneTrade(trades, "scorchia");
        }
        return trades;
    }

    /**
     * Uses the same lookup as addCreateTrade but with a fixed price: 8 stones for 2 to 4 emeralds.
     */
    private static void addCreateStoneTrade(List<Trade> trades, String itemId) {
        BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath("create", itemId))
                .filter(item -> item != Items.AIR)
                .ifPresent(item -> trades.add(sell(item, 8, 2, 4)));
    }

    /**
     * In a selling trade, the player pays emeralds and receives count of the item.
     */
    private static Trade sell(Item item, int count, int minEmeralds, int maxEmeralds) {
        return new Trade(item, count, minEmeralds, maxEmeralds, false);
    }

    /**
     * In a buying trade, the player hands over count of the item and receives emeralds.
     */
    private static Trade buy(Item item, int count, int minEmeralds, int maxEmeralds) {
        return new Trade(item, count, minEmeralds, maxEmeralds, true);
    }

    private record Trade(Item item, int count, int minEmeralds, int maxEmeralds, boolean buying) {
        private MerchantOffer create(RandomSource random) {
            // Both bounds are included: for min 3 and max 5, nextInt(3) returns 0..2, which gives
            // 3..5 emeralds, and equal bounds would give a fixed price.
            int emeralds = minEmeralds + random.nextInt(maxEmeralds - minEmeralds + 1);
            // Every offer allows 12 uses, grants 1 experience and has a 0.05 price multiplier.
            return buying
                    ? new MerchantOffer(new ItemCost(item, count), new ItemStack(Items.EMERALD, emeralds), 12, 1, 0.05F)
                    : new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), new ItemStack(item, count), 12, 1, 0.05F);
        }
    }

    @Nullable
    public static StructureTraderVariant fromTrader(WanderingTrader trader) {
        // A missing key reads as an empty string, which byId maps to null, so an untagged trader
        // returns null.
        return byId(trader.getPersistentData().getString(DATA_KEY));
    }

    @Nullable
    public static StructureTraderVariant fromVillagerTag(CompoundTag villagerTag) {
        // When NeoForgeData is absent, getCompound yields an empty tag and the lookup falls
        // through to the key stored directly at the top level.
        CompoundTag neoForgeData = villagerTag.getCompound("NeoForgeData");
        StructureTraderVariant variant = byId(neoForgeData.getString(DATA_KEY));
        return variant != null ? variant : byId(villagerTag.getString(DATA_KEY));
    }

    public void writeToVillagerTag(CompoundTag villagerTag) {
        CompoundTag neoForgeData = villagerTag.getCompound("NeoForgeData");
        neoForgeData.putString(DATA_KEY, id);
        // The compound is put back under NeoForgeData, so the id is stored even if that compound
        // did not exist before and getCompound returned a new empty tag; other keys in it are
        // kept.
        villagerTag.put("NeoForgeData", neoForgeData);
    }

    @Nullable
    public static StructureTraderVariant byId(String id) {
        // Null and empty both count as untagged, which matches the empty string read for a missing
        // NBT key.
        if (id == null || id.isEmpty()) {
            return null;
        }
        // "nether" is accepted as an alias for the fortress variant
        if ("nether".equalsIgnoreCase(id)) {
            return NETHER;
        }
        for (StructureTraderVariant variant : values()) {
            // The input is lowercased with Locale.ROOT, so END_CITY and End_City both resolve,
            // since every stored id is lower case.
            if (variant.id.equals(id.toLowerCase(Locale.ROOT))) {
                return variant;
            }
        }
        return null;
    }

    @Nullable
    public static StructureTraderVariant forEnvironment(ServerLevel level, BlockPos pos) {
        // The dimension decides first: any position in the Nether gives NETHER and any position in
        // the End gives END_CITY, without a structure check.
        if (level.dimension() == Level.NETHER) {
            return NETHER;
        }
        if (level.dimension() == Level.END) {
            return END_CITY;
        }
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (StructureTraderVariant variant : values()) {
            // NETHER and END_CITY are skipped because the dimension checks above already settle
            // them, and CONTRAPTION is never picked by location.
            if (variant == NETHER || variant == END_CITY || variant == CONTRAPTION) {
                continue;
            }
            for (ResourceKey<Structure> structureKey : variant.structures) {
                // A key missing from this level's structure registry gives null and is skipped
                // instead of failing.
                Structure structure = registry.get(structureKey);
                if (structure == null) {
                    continue;
                }
                // getStructureWithPieceAt requires pos to lie inside one of the structure's
                // pieces, not just inside its overall bounds; when no piece contains it, the
                // returned start is not valid and the loop moves on.
                StructureStart start = level.structureManager().getStructureWithPieceAt(pos, structure);
                if (start.isValid()) {
                    // The first hit in declaration order wins; for example, a position inside both
                    // an ancient city piece and a mineshaft piece gives ANCIENT_CITY.
                    return variant;
                }
            }
        }
        // Outside the Nether and the End, null means pos lies in no listed structure.
        return null;
    }

    public static boolean matchesEnvironment(ServerLevel level, BlockPos pos, StructureTraderVariant variant) {
        if (variant == CONTRAPTION) {
            // CONTRAPTION is rejected directly, since forEnvironment never returns it.
            return false;
        }
        // For example, NETHER matches at every position in the Nether, while MINESHAFT needs a
        // mineshaft piece at pos with no earlier-listed structure piece there.
        return forEnvironment(level, pos) == variant;
    }
}
