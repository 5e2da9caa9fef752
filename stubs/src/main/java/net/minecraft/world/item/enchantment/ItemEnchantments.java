// Stand-in for Minecraft's ItemEnchantments: the ENCHANTMENTS / STORED_ENCHANTMENTS component, enchantment holders with levels.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntOpenHashMap<>(), true);
    /**
     * Only the plain id-to-level map is read here, always with tooltips shown. Minecraft's codec
     * also accepts an object holding "levels" and a "show_in_tooltip" flag.
     */
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(Enchantment.CODEC, Codec.INT)
            .xmap(map -> {
                Object2IntOpenHashMap<Holder<Enchantment>> levels = new Object2IntOpenHashMap<>();
                map.forEach((h, l) -> { if (l > 0) levels.put(h, (int) l); });
                return new ItemEnchantments(levels, true);
            }, e -> new java.util.LinkedHashMap<>(e.enchantments));

    final Object2IntOpenHashMap<Holder<Enchantment>> enchantments;
    final boolean showInTooltip;

    ItemEnchantments(Object2IntOpenHashMap<Holder<Enchantment>> enchantments, boolean showInTooltip) {
        this.enchantments = enchantments;
        this.showInTooltip = showInTooltip;
    }

    public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }

    public Set<Holder<Enchantment>> keySet() { return java.util.Collections.unmodifiableSet(enchantments.keySet()); }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return java.util.Collections.unmodifiableSet(enchantments.object2IntEntrySet());
    }

    public int size() { return enchantments.size(); }

    public boolean isEmpty() { return enchantments.isEmpty(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && e.showInTooltip == showInTooltip && e.enchantments.equals(enchantments);
    }

    @Override
    public int hashCode() { return enchantments.hashCode() * 31 + (showInTooltip ? 1 : 0); }

    @Override
    public String toString() { return "ItemEnchantments" + enchantments; }

    public static class Mutable {
        private final Object2IntOpenHashMap<Holder<Enchantment>> enchantments = new Object2IntOpenHashMap<>();
        private final boolean showInTooltip;

        public Mutable(ItemEnchantments from) {
            this.enchantments.putAll(from.enchantments);
            this.showInTooltip = from.showInTooltip;
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) enchantments.removeInt(enchantment);
            else enchantments.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) enchantments.merge(enchantment, Math.min(level, 255), Integer::max);
        }

        public void removeIf(Predicate<Holder<Enchantment>> predicate) { enchantments.keySet().removeIf(predicate); }

        public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getOrDefault(enchantment, 0); }

        public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(new Object2IntOpenHashMap<>(enchantments), showInTooltip); }
    }
}
