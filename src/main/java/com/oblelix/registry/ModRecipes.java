package com.oblelix.registry;

import com.oblelix.recipe.CompactBoxRecipe;
import com.oblelix.recipe.CompactStorageHouseRecipe;
import com.oblelix.recipe.EnchantMemoryRecipe;
import com.oblelix.recipe.MiningHouseRecipe;
import com.oblelix.recipe.PlaneStrippingRecipe;
import com.oblelix.recipe.ObleLixUpgradeRecipe;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Deferred registries under the "oblelix" namespace. Nothing declared here exists in the
 * game registries until register attaches them to the mod event bus.
 */
public final class ModRecipes {
    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "oblelix");
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "oblelix");

    /**
     * This is the only custom RecipeType. The id given to simple matches the registered name, so
     * both read as oblelix:mining_house.
     */
    public static final Supplier<RecipeType<MiningHouseRecipe>> MINING_HOUSE_TYPE = TYPES.register(
            "mining_house",
            () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("oblelix", "mining_house"))
    );

    /**
     * Serializer names become the ids that recipe JSON files put in their "type" field, e.g.
     * "oblelix:compact_box" for COMPACT_BOX. Calling get on any of these Suppliers before
     * registration has run fails.
     */
    public static final Supplier<RecipeSerializer<?>> MINING_HOUSE = SERIALIZERS.register(
            "mining_house",
            MiningHouseRecipe.Serializer::new
    );

    public static final Supplier<RecipeSerializer<?>> VILLAGER_HOUSE_UPGRADE = SERIALIZERS.register(
            "villager_house_upgrade",
            ObleLixUpgradeRecipe::serializer
    );

    public static final Supplier<RecipeSerializer<?>> PLANE_STRIPPING = SERIALIZERS.register(
            "plane_stripping",
            PlaneStrippingRecipe::serializer
    );

    public static final Supplier<RecipeSerializer<?>> COMPACT_BOX = SERIALIZERS.register(
            "compact_box",
            CompactBoxRecipe::serializer
    );

    public static final Supplier<RecipeSerializer<?>> COMPACT_STORAGE_HOUSE = SERIALIZERS.register(
            "compact_storage_house",
            CompactStorageHouseRecipe::serializer
    );

    public static final Supplier<RecipeSerializer<?>> ENCHANT_MEMORY = SERIALIZERS.register(
            "enchant_memory",
            EnchantMemoryRecipe::serializer
    );

    private ModRecipes() {
    }

    /**
     * Must run during mod construction, before the registry events fire. TYPES and SERIALIZERS are
     * independent of each other, so their order here does not matter.
     */
    public static void register(IEventBus modEventBus) {
        TYPES.register(modEventBus);
        SERIALIZERS.register(modEventBus);
    }
}
