/*
 * Keeps registered traits by id in insertion order and maps ids saved with a world, after
 * normalizing old names, to those traits. roll picks the trait set for a new world, dimensionFor
 * chooses its dimension, and the dispatch methods run one hook for each id that still resolves,
 * skipping unknown ones. The map is only accessed under the class lock.
 */
package com.oblelix.world.trait;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

public final class WorldHouseTraitRegistry {
    /**
     * In roll, draws of 0 to 49 from nextInt(100) give no trait, so half of all rolls return an
     * empty set.
     */
    public static final int NO_TRAIT_PERCENT = 50;
    public static final int TRAIT_PERCENT = 50;

    private static final Map<ResourceLocation, WorldHouseTrait> TRAITS = new LinkedHashMap<>();

    private WorldHouseTraitRegistry() {
    }

    public static synchronized void register(WorldHouseTrait trait) {
        if (TRAITS.putIfAbsent(trait.id(), trait) != null) {
            throw new IllegalArgumentException("Duplicate World House trait: " + trait.id());
        }
    }

    /**
     * Returns at most one id, with each registered trait equally likely. With six traits, each
     * trait has a 50% × 1/6 chance.
     */
    public static synchronized Set<ResourceLocation> roll(RandomSource random) {
        if (TRAITS.isEmpty() || random.nextInt(100) < NO_TRAIT_PERCENT) {
            return Set.of();
        }
        // The keys are copied into a list so one can be picked by index.
        List<ResourceLocation> ids = List.copyOf(TRAITS.keySet());
        return Set.of(ids.get(random.nextInt(ids.size())));
    }

    /**
     * The first id in the collection's order that resolves to a trait picks the dimension. Unknown
     * or retired ids fall back to oblelix:world_house.
     */
    public static synchronized ResourceLocation dimensionFor(Collection<ResourceLocation> ids) {
        // Example: for [oblelix:fixed_day, oblelix:village], fixed_day resolves first and gives
        // oblelix:world_house_fixed_day.
        for (ResourceLocation id : ids) {
            WorldHouseTrait trait = TRAITS.get(normalizeId(id));
            if (trait != null) {
                return trait.worldDimension();
            }
        }
        return ResourceLocation.fromNamespaceAndPath("oblelix", "world_house");
    }

    /**
     * Maps saved ids to current ones. Null, a blank path or a retired id gives null. Example:
     * minecraft:village_desert becomes oblelix:village.
     */
    public static ResourceLocation normalizeId(ResourceLocation id) {
        // A blank path gives null.
        if (id == null || id.getPath().isBlank()) {
            return null;
        }
        // Old ids saved under minecraft are moved to oblelix before the checks below.
        // minecraft:fixed_rain becomes oblelix:fixed_rain and then oblelix:fixed_thunder.
        if ("minecraft".equals(id.getNamespace())) {
            id = ResourceLocation.fromNamespaceAndPath("oblelix", id.getPath());
        }
        if ("oblelix".equals(id.getNamespace()) && switch (id.getPath()) {
            case "village_plains", "village_desert", "village_savanna", "village_snowy",
                 "village_taiga" -> true;
            default -> false;
        }) {
            return ResourceLocation.fromNamespaceAndPath("oblelix", "village");
        }
        if ("oblelix".equals(id.getNamespace()) && "fixed_rain".equals(id.getPath())) {
            return ResourceLocation.fromNamespaceAndPath("oblelix", "fixed_thunder");
        }
        // Retired trait ids no longer map to any trait
        if ("oblelix".equals(id.getNamespace()) && switch (id.getPath()) {
            case "superflat", "fast_plant_growth", "inverted_day_night", "fixed_clear",
                 "nether", "end", "double_mob_cap" -> true;
            default -> false;
        }) {
            return null;
        }
        // Any other namespace is returned unchanged and resolves only if it was registered that
        // way.
        return id;
    }

    public static void worldCreated(Collection<ResourceLocation> ids, WorldHouseTraitContext context) {
        forEach(ids, trait -> trait.onWorldCreated(context));
    }

    public static void worldDeleted(Collection<ResourceLocation> ids, WorldHouseTraitContext context) {
        forEach(ids, trait -> trait.onWorldDeleted(context));
    }

    public static void playerEntered(Collection<ResourceLocation> ids, ServerPlayer player, WorldHouseTraitContext context) {
        forEach(ids, trait -> trait.onPlayerEnter(player, context));
    }

    public static void playerTick(Collection<ResourceLocation> ids, ServerPlayer player, WorldHouseTraitContext context) {
        forEach(ids, trait -> trait.onPlayerTick(player, context));
    }

    public static void playerExited(Collection<ResourceLocation> ids, ServerPlayer player, WorldHouseTraitContext context) {
        forEach(ids, trait -> trait.onPlayerExit(player, context));
    }

    /**
     * An id that normalizes to null finds no entry and is skipped. Hooks run while the class lock
     * is held, so register, roll and dimensionFor calls from other threads wait until they finish.
     */
    private static synchronized void forEach(Collection<ResourceLocation> ids, Consumer<WorldHouseTrait> action) {
        for (ResourceLocation id : ids) {
            WorldHouseTrait trait = TRAITS.get(normalizeId(id));
            if (trait != null) {
                action.accept(trait);
            }
        }
    }
}
