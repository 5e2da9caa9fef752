package com.oblelix.registry;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Keys of the mod's enchantments. Enchantments are data-driven, so each key has its JSON under
 * data/oblelix/enchantment/ and the holder comes from the registries at run time.
 */
public final class ModEnchantments {
    public static final ResourceKey<Enchantment> EGG_CATCH = key("egg_catch");
    public static final ResourceKey<Enchantment> BURNING = key("burning");
    public static final ResourceKey<Enchantment> LINKAGE = key("linkage");
    public static final ResourceKey<Enchantment> MAGNET = key("magnet");
    public static final ResourceKey<Enchantment> STORAGE = key("storage");
    public static final ResourceKey<Enchantment> REACH = key("reach");
    public static final ResourceKey<Enchantment> EXPERIENCE_BOOST = key("experience_boost");

    private ModEnchantments() {
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("oblelix", name));
    }

    /**
     * The level of the enchantment on the stack itself (not stored on a book), 0 when absent. The
     * holders on the stack are matched by key, so no registry access is needed.
     */
    public static int getLevel(ItemStack stack, ResourceKey<Enchantment> key) {
        ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (var entry : enchantments.entrySet()) {
            if (entry.getKey().is(key)) {
                return entry.getIntValue();
            }
        }
        return 0;
    }

    public static Holder<Enchantment> holder(HolderLookup.Provider registries, ResourceKey<Enchantment> key) {
        return registries.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
    }
}
