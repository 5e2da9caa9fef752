/*
 * Registers two creative-mode tabs in the "oblelix" namespace through one deferred register, which
 * register(IEventBus) attaches to the bus. The villager tab lists nothing by itself. Its display
 * callback returns early when the client config hides it. Otherwise it asks each provider held by
 * VillagerTabEntryRegistry to add entries, and register installs addDefaultEntries as one of those
 * providers before attaching the deferred register. The house tab lists a fixed run of mod items,
 * then built stacks: house stacks from ObleLixData and max-level enchanted books resolved from the
 * registries passed to the display callback. Villager entries are ordered by sort keys made from
 * registry ids.
 */
package com.oblelix.registry;

import com.oblelix.config.ClientConfig;
import com.oblelix.entity.StructureTraderVariant;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.util.ObleLixData;

import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    /**
     * The register that holds both tabs. The tabs exist only after register(IEventBus) has
     * attached it to the bus, so the suppliers below must not be resolved before registration
     * runs.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "oblelix");

    /**
     * The builder lambda runs only when the registry fires. ModItems suppliers are dereferenced
     * only inside the icon and display callbacks, which run even later, so class-loading order
     * between this class and ModItems does not matter.
     */
    public static final Supplier<CreativeModeTab> VILLAGER_TAB = CREATIVE_MODE_TABS.register(
            "villagers",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.oblelix.villagers"))
                    .icon(ModCreativeTabs::createIcon)
                    .displayItems((parameters, output) -> {
                        // The config is read each time the display items are rebuilt. When it is
                        // false, the tab is still registered but shows no items.
                        if (!ClientConfig.SHOW_VILLAGERS_TAB.get()) {
                            return;
                        }

                        // Providers run in the order getProviders returns them. The built-in
                        // villager entries come from addDefaultEntries, which register adds as a
                        // provider, so other code can add entries without editing this tab.
                        for (VillagerTabEntryRegistry.VillagerTabEntryProvider provider : VillagerTabEntryRegistry.getProviders()) {
                            provider.addEntries(parameters, output);
                        }
                    })
                    .build()
    );

    public static final Supplier<CreativeModeTab> VILLAGER_HOUSE_TAB = CREATIVE_MODE_TABS.register(
            "villager_house",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.oblelix.villager_house"))
                    .icon(() -> new ItemStack(ModItems.VILLAGER_HOUSE.get()))
                    .displayItems((parameters, output) -> {
                        // Items appear in the tab in exactly this call order, so moving a line
                        // here reorders the tab.
                        output.accept(ModItems.OAK_HOUSE.get());
                        output.accept(ModItems.BIRCH_HOUSE.get());
                        output.accept(ModItems.DARK_OAK_HOUSE.get());
                        output.accept(ModItems.SPRUCE_HOUSE.get());
                        output.accept(ModItems.JUNGLE_HOUSE.get());
                        output.accept(ModItems.ACACIA_HOUSE.get());
                        output.accept(ModItems.MANGROVE_HOUSE.get());
                        output.accept(ModItems.CHERRY_HOUSE.get());
                        output.accept(ModItems.CRIMSON_HOUSE.get());
                        output.accept(ModItems.WARPED_HOUSE.get());
                        output.accept(ModItems.BAMBOO_HOUSE.get());
                        output.accept(ModItems.RED_MUSHROOM_HOUSE.get());
                        output.accept(ModItems.BROWN_MUSHROOM_HOUSE.get());
                        output.accept(ModItems.WHITE_HOUSE.get());
                        output.accept(ModItems.LIGHT_GRAY_HOUSE.get());
                        output.accept(ModItems.GRAY_HOUSE.get());
                        output.accept(ModItems.BLACK_HOUSE.get());
                        output.accept(ModItems.BROWN_HOUSE.get());
                        output.accept(ModItems.RED_HOUSE.get());
                        output.accept(ModItems.ORANGE_HOUSE.get());
                        output.accept(ModItems.YELLOW_HOUSE.get());
                        output.accept(ModItems.LIME_HOUSE.get());
                        output.accept(ModItems.GREEN_HOUSE.get());
                        output.accept(ModItems.CYAN_HOUSE.get());
                        output.accept(ModItems.LIGHT_BLUE_HOUSE.get());
                        output.accept(ModItems.BLUE_HOUSE.get());
                        output.accept(ModItems.PURPLE_HOUSE.get());
                        output.accept(ModItems.MAGENTA_HOUSE.get());
                        output.accept(ModItems.PINK_HOUSE.get());
                        output.accept(ModItems.NETHER_BRICK_HOUSE.get());
                        output.accept(ModItems.ANDESITE_HOUSE.get());
                        output.accept(ModItems.DIORITE_HOUSE.get());
                        output.accept(ModItems.GRANITE_HOUSE.get());
                        output.accept(ModItems.STONE_BRICK_HOUSE.get());
                        output.accept(ModItems.SANDSTONE_HOUSE.get());
                        output.accept(ModItems.BRICK_HOUSE.get());
                        output.accept(ModItems.MINING_HOUSE.get());
                        output.accept(ModItems.IRON_HOUSE.get());
                        output.accept(ModItems.FARMING_HOUSE.get());
                        output.accept(ModItems.SHULKER_HOUSE.get());
                        output.accept(ModItems.LOGGING_HOUSE.get());
                        output.accept(ModItems.WATER_HOUSE.get());
                        output.accept(ModItems.LAVA_HOUSE.get());
                        output.accept(ModItems.SPAWNER_HOUSE.get());
                        output.accept(ModItems.FEEDING_HOUSE.get());
                        output.accept(ModItems.FAMILY_HOUSE.get());
                        output.accept(ModItems.FROG_HOUSE.get());
                        output.accept(ModItems.WOOL_HOUSE.get());
                        output.accept(ModItems.PIGLIN_HOUSE.get());
                        output.accept(ModItems.FURNACE_HOUSE.get());
                        output.accept(ModItems.PLACER_HOUSE.get());
                        output.accept(ModItems.BREAKER_HOUSE.get());
                        output.accept(ModItems.CURE_HOUSE.get());
                        output.accept(ModItems.CRAFT_HOUSE.get());
                        output.accept(ModItems.DISMANTLING_HOUSE.get());
                        output.accept(ModItems.ELEVATOR_HOUSE.get());
                        output.accept(ModItems.TELEPORTER_HOUSE.get());
                        output.accept(ModItems.CHUNK_HOUSE.get());
                        output.accept(ModItems.EXPERIENCE_HOUSE.get());
                        output.accept(ModItems.ENCHANT_HOUSE.get());
                        output.accept(ModItems.GRINDSTONE_HOUSE.get());
                        output.accept(ModItems.COSTUME_HOUSE.get());
                        output.accept(ModItems.BEEHIVE_HOUSE.get());
                        output.accept(ModItems.CHICKEN_HOUSE.get());
                        output.accept(ModItems.FISHING_HOUSE.get());
                        output.accept(ModItems.MULTI_HOUSE.get());
                        output.accept(ModItems.DISPOSAL_HOUSE.get());
                        output.accept(ModItems.COLLECTION_HOUSE.get());
                        output.accept(ModItems.ENDER_HOUSE.get());
                        output.accept(ModItems.DJ_HOUSE.get());
                        output.accept(ModItems.SPEAKER_HOUSE.get());
                        output.accept(ModItems.SKELETON_HOUSE.get());
                        output.accept(ModItems.PILLAGER_HOUSE.get());
                        output.accept(ModItems.GHAST_HOUSE.get());
                        output.accept(ModItems.CREEPER_HOUSE.get());
                        output.accept(ModItems.OBSERVER_HOUSE.get());
                        output.accept(ModItems.CAT_HOUSE.get());
                        output.accept(ModItems.BLAZE_HOUSE.get());
                        output.accept(ModItems.BREEZE_HOUSE.get());
                        output.accept(ModItems.WITCH_HOUSE.get());
                        output.accept(ModItems.HOPPER_HOUSE.get());
                        output.accept(ModItems.COMPACT_HOUSE.get());
                        output.accept(ModItems.COMPACT_STORAGE_HOUSE.get());
                        output.accept(ModItems.MOVING_HOUSE.get());
                        output.accept(ModItems.SNIFFER_HOUSE.get());
                        output.accept(ModItems.TRADING_HOUSE.get());
                        output.accept(ModItems.TRADING_TABLE.get());
                        // Two built stacks follow the plain items: a house stack that ObleLixData
                        // creates with argument 1, and the filled variant from
                        // createFilledObleLix.
                        output.accept(ObleLixData.createHouseStack(1));
                        output.accept(createFilledObleLix());
                        output.accept(ModItems.HOUSE_CORE.get());
                        output.accept(ModItems.HOUSE_PAINT.get());
                        output.accept(ModItems.COSTUME.get());
                        output.accept(ModItems.PLANE.get());
                        output.accept(ModItems.MUSIC_MEMORY.get());
                        output.accept(ModItems.MUSIC_PLAYER.get());
                        output.accept(ModItems.ITEM_MEMORY.get());
                        output.accept(ModItems.COORDINATE_MEMORY.get());
                        output.accept(ModItems.ENCHANT_MEMORY.get());
                        output.accept(ModItems.MOB_MEMORY.get());
                        output.accept(ModItems.BIOME_MEMORY.get());
                        output.accept(ModItems.HOUSE_LINKER.get());
                        output.accept(ModItems.UNIVERSAL_HAMMER.get());
                        output.accept(ModItems.COMPACT_BOX.get());
                        output.accept(ModItems.COMPACT_BLOCK.get());
                        output.accept(ModItems.MOVING_BOX.get());
                        output.accept(ModItems.MATERIAL_SUPPLY.get());
                        output.accept(ModItems.SUNNY_DOLL.get());
                        output.accept(ModItems.RAINY_DOLL.get());
                        output.accept(ModItems.MYSTERIOUS_EGG.get());
                        output.accept(ModItems.EMPTY_SPAWNER.get());
                        output.accept(ModItems.PORTAL_SHARD.get());
                        output.accept(ModItems.RETRIAL_KEY.get());
                        // The enchantments are looked up by ResourceKey, so they need the registry
                        // lookup carried by the display parameters. Each book holds one
                        // enchantment at its maximum level.
                        output.accept(createEnchantedBook(parameters.holders(), ModEnchantments.EGG_CATCH));
                        output.accept(createEnchantedBook(parameters.holders(), ModEnchantments.BURNING));
                        output.accept(createEnchantedBook(parameters.holders(), ModEnchantments.LINKAGE));
                        output.accept(createEnchantedBook(parameters.holders(), ModEnchantments.MAGNET));
                        output.accept(createEnchantedBook(parameters.holders(), ModEnchantments.STORAGE));
                        output.accept(createEnchantedBook(parameters.holders(), ModEnchantments.REACH));
                        output.accept(createEnchantedBook(parameters.holders(), ModEnchantments.EXPERIENCE_BOOST));
                    })
                    .build()
    );

    private ModCreativeTabs() {
    }

    /**
     * Adds the default villager provider first, then attaches the tab register. The provider is
     * therefore already in the list when the villager tab first builds its contents.
     */
    public static void register(IEventBus eventBus) {
        VillagerTabEntryRegistry.registerProvider(ModCreativeTabs::addDefaultEntries);
        CREATIVE_MODE_TABS.register(eventBus);
    }

    /**
     * The icon is a packed villager with type plains, profession none and the flag false.
     * createFilledObleLix packs the same preset.
     */
    private static ItemStack createIcon() {
        return PackedVillagerItem.createPresetVillagerStack(
                ModItems.PACKED_VILLAGER.get(),
                ResourceLocation.withDefaultNamespace("plains"),
                ResourceLocation.withDefaultNamespace("none"),
                false
        );
    }

    /**
     * For each villager type in id order, emits one stack per profession in sorted order, then one
     * extra stack with profession none and the flag true. After the loop come the wandering trader
     * stacks and the vanilla spawn egg. Example: if the registries held 7 types and 15
     * professions, this emits 7 × (15 + 1) = 112 villager stacks before the trader entries.
     */
    private static void addDefaultEntries(
            CreativeModeTab.ItemDisplayParameters parameters,
            CreativeModeTab.Output output
    ) {
        // getSortedProfessions is called inside this loop, so the profession list is streamed and
        // sorted again for every villager type.
        for (VillagerType villagerType : getSortedVillagerTypes()) {
            // The type comes from a stream over the same registry, so its key lookup refers to a
            // registered entry.
            ResourceLocation villagerTypeId = BuiltInRegistries.VILLAGER_TYPE.getKey(villagerType);

            // The registry stream includes profession none itself, so the inner loop already emits
            // one none stack with the flag false for this type.
            for (VillagerProfession profession : getSortedProfessions()) {
                output.accept(PackedVillagerItem.createPresetVillagerStack(
                        ModItems.PACKED_VILLAGER.get(),
                        villagerTypeId,
                        BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession),
                        false
                ));
            }

            // Adds a second none stack for this type, differing from the inner loop's none stack
            // only by the flag, which is true here.
            output.accept(PackedVillagerItem.createPresetVillagerStack(
                    ModItems.PACKED_VILLAGER.get(),
                    villagerTypeId,
                    ResourceLocation.withDefaultNamespace("none"),
                    true
            ));
        }

        // The plain wandering trader stack comes first, then one stack per structure variant in
        // enum declaration order.
        output.accept(PackedVillagerItem.createPresetWanderingTraderStack(ModItems.PACKED_WANDERING_TRADER.get()));
        for (StructureTraderVariant variant : StructureTraderVariant.values()) {
            // The CONTRAPTION variant is listed only when a mod with id "create" is loaded. Every
            // other variant is always listed.
            if (variant == StructureTraderVariant.CONTRAPTION && !ModList.get().isLoaded("create")) {
                continue;
            }
            output.accept(PackedVillagerItem.createPresetWanderingTraderStack(ModItems.PACKED_WANDERING_TRADER.get(), variant));
        }
        // The vanilla wandering trader spawn egg closes the villager tab's default entries.
        output.accept(Items.WANDERING_TRADER_SPAWN_EGG);
    }

    /**
     * Packs the plains/none villager preset, the same one used for the icon, into a house stack
     * through ObleLixData.createFilledHouseStack with argument 3.
     */
    private static ItemStack createFilledObleLix() {
        ItemStack unemployedVillager = PackedVillagerItem.createPresetVillagerStack(
                ModItems.PACKED_VILLAGER.get(),
                ResourceLocation.withDefaultNamespace("plains"),
                ResourceLocation.withDefaultNamespace("none"),
                false
        );

        return ObleLixData.createFilledHouseStack(3, unemployedVillager);
    }

    /**
     * Resolves the key to a holder through ModEnchantments.holder using the display-time
     * registries. It then reads getMaxLevel from that holder's value, so each book shows the
     * highest level the enchantment allows.
     */
    private static ItemStack createEnchantedBook(HolderLookup.Provider registries, ResourceKey<Enchantment> key) {
        Holder<Enchantment> enchantment = ModEnchantments.holder(registries, key);
        return EnchantedBookItem.createForEnchantment(
                new EnchantmentInstance(enchantment, enchantment.value().getMaxLevel())
        );
    }

    /**
     * Streams the whole profession registry, including entries from other mods, and sorts it by
     * professionSortKey. toList returns an unmodifiable list.
     */
    private static List<VillagerProfession> getSortedProfessions() {
        return BuiltInRegistries.VILLAGER_PROFESSION.stream()
                .sorted(Comparator.comparing(ModCreativeTabs::professionSortKey))
                .toList();
    }

    /**
     * Villager types are sorted by their plain id string, so namespaces group together and ids
     * sort alphabetically within each one.
     */
    private static List<VillagerType> getSortedVillagerTypes() {
        return BuiltInRegistries.VILLAGER_TYPE.stream()
                .sorted(Comparator.comparing(ModCreativeTabs::villagerTypeSortKey))
                .toList();
    }

    /**
     * none maps to "000:none" and nitwit to "001:nitwit". Digits sort before letters in string
     * order, so these two come ahead of ids whose namespace starts with a letter. Example order:
     * none, nitwit, minecraft:armorer, minecraft:butcher. A profession with no key gets
     * "zzz:unknown" and sorts toward the end.
     */
    private static String professionSortKey(VillagerProfession profession) {
        ResourceLocation key = BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession);
        if (key == null) {
            return "zzz:unknown";
        }
        if (key.equals(ResourceLocation.withDefaultNamespace("none"))) {
            return "000:none";
        }
        if (key.equals(ResourceLocation.withDefaultNamespace("nitwit"))) {
            return "001:nitwit";
        }
        return key.toString();
    }

    /**
     * A type with no registry key gets "zzz:unknown" and sorts toward the end, the same as in
     * professionSortKey.
     */
    private static String villagerTypeSortKey(VillagerType villagerType) {
        ResourceLocation key = BuiltInRegistries.VILLAGER_TYPE.getKey(villagerType);
        return key == null ? "zzz:unknown" : key.toString();
    }
}
