// Stand-in for Minecraft's Enchantment: a data-driven enchantment (description, definition, exclusive set).
package net.minecraft.world.item.enchantment;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.tags.TagKey;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record Enchantment(Component description, EnchantmentDefinition definition, HolderSet<Enchantment> exclusiveSet) {
    /** A holder in the (data-driven) enchantment registry, written as its id and read back through the ops' registry lookup. */
    public static final Codec<Holder<Enchantment>> CODEC = Codec.of(new Codec.Encoder<>() {
        @Override
        public <T> DataResult<T> encode(Holder<Enchantment> holder, DynamicOps<T> ops) {
            return holder.unwrapKey().map(k -> ResourceLocation.CODEC.encodeStart(ops, k.location()))
                    .orElseGet(() -> DataResult.error(() -> "Unregistered enchantment " + holder));
        }
    }, new Codec.Decoder<>() {
        @Override
        public <T> DataResult<Holder<Enchantment>> decode(DynamicOps<T> ops, T input) {
            return ResourceLocation.CODEC.parse(ops, input).flatMap(id -> {
                if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "No registry access to resolve " + id);
                return registryOps.getter(Registries.ENCHANTMENT)
                        .flatMap(g -> g.get(ResourceKey.create(Registries.ENCHANTMENT, id)))
                        .<DataResult<Holder<Enchantment>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown enchantment " + id));
            });
        }
    });

    public record Cost(int base, int perLevelAboveFirst) {
        public int calculate(int level) { return base + perLevelAboveFirst * (level - 1); }
    }

    public record EnchantmentDefinition(HolderSet<Item> supportedItems, Optional<HolderSet<Item>> primaryItems, int weight,
                                        int maxLevel, Cost minCost, Cost maxCost, int anvilCost) {
    }

    private static final Codec<Cost> COST_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("base").forGetter(Cost::base),
            Codec.INT.fieldOf("per_level_above_first").forGetter(Cost::perLevelAboveFirst)
    ).apply(i, Cost::new));

    /** The "description" text: a plain string, {"text": ...} or {"translate": ...}. */
    private static final Codec<Component> DESCRIPTION_CODEC = Codec.of(new Codec.Encoder<>() {
        // This stub writes only the component's plain string, so a translatable description is
        // read back as literal text. Minecraft encodes descriptions with its full text-component
        // codec and also reads styled and nested components, which this decoder does not.
        @Override
        public <T> DataResult<T> encode(Component c, DynamicOps<T> ops) { return DataResult.success(ops.createString(c.getString())); }
    }, new Codec.Decoder<>() {
        @Override
        public <T> DataResult<Component> decode(DynamicOps<T> ops, T input) {
            DataResult<String> text = ops.getStringValue(input);
            if (text.isSuccess()) return text.map(Component::literal);
            return ops.getFields(input).flatMap(f -> f.containsKey("translate")
                    ? ops.getStringValue(f.get("translate")).map(k -> (Component) Component.translatable(k))
                    : ops.getStringValue(f.getOrDefault("text", ops.createString(""))).map(k -> (Component) Component.literal(k)));
        }
    });

    /** A set of registry entries: "#namespace:tag", one id, or a list of ids, resolved through the ops' registry lookup. */
    static <E> Codec<HolderSet<E>> holderSetCodec(ResourceKey<? extends Registry<E>> registry) {
        return Codec.of(new Codec.Encoder<>() {
            @Override
            public <T> DataResult<T> encode(HolderSet<E> set, DynamicOps<T> ops) {
                if (set.unwrapKey().isPresent()) return DataResult.success(ops.createString("#" + set.unwrapKey().get().location()));
                return DataResult.success(ops.createList(set.stream().map(h -> ops.createString(h.unwrapKey().orElseThrow().location().toString()))));
            }
        }, new Codec.Decoder<>() {
            @Override
            public <T> DataResult<HolderSet<E>> decode(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "No registry access for " + registry);
                Optional<HolderGetter<E>> getter = registryOps.getter(registry);
                if (getter.isEmpty()) return DataResult.error(() -> "No registry " + registry);
                DataResult<String> single = ops.getStringValue(input);
                if (single.isSuccess() && single.getOrThrow().startsWith("#")) {
                    TagKey<E> tag = TagKey.create(registry, ResourceLocation.parse(single.getOrThrow().substring(1)));
                    return getter.get().get(tag).<DataResult<HolderSet<E>>>map(DataResult::success)
                            .orElseGet(() -> DataResult.success(HolderSet.empty()));
                }
                List<String> ids = single.isSuccess() ? List.of(single.getOrThrow()) : Codec.STRING.listOf().parse(ops, input).result().orElse(List.of());
                List<Holder<E>> holders = new java.util.ArrayList<>();
                for (String id : ids) {
                    Optional<? extends Holder<E>> h = getter.get().get(ResourceKey.create(registry, ResourceLocation.parse(id)));
                    if (h.isEmpty()) return DataResult.error(() -> "Unknown " + registry.location() + " entry " + id);
                    holders.add(h.get());
                }
                return DataResult.success(HolderSet.direct(holders));
            }
        });
    }

    /**
     * Unlike Minecraft's codec, this one reads no "slots" list, which is required there, and no
     * "effects" map. The definition stores neither, so equipment slots and effect components play
     * no part in this stub.
     */
    public static final Codec<Enchantment> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            DESCRIPTION_CODEC.fieldOf("description").forGetter(Enchantment::description),
            holderSetCodec(Registries.ITEM).fieldOf("supported_items").forGetter(e -> e.definition().supportedItems()),
            holderSetCodec(Registries.ITEM).optionalFieldOf("primary_items").forGetter(e -> e.definition().primaryItems()),
            Codec.INT.fieldOf("weight").forGetter(Enchantment::getWeight),
            Codec.INT.fieldOf("max_level").forGetter(Enchantment::getMaxLevel),
            COST_CODEC.fieldOf("min_cost").forGetter(e -> e.definition().minCost()),
            COST_CODEC.fieldOf("max_cost").forGetter(e -> e.definition().maxCost()),
            Codec.INT.fieldOf("anvil_cost").forGetter(Enchantment::getAnvilCost),
            holderSetCodec(Registries.ENCHANTMENT).optionalFieldOf("exclusive_set", HolderSet.empty()).forGetter(Enchantment::exclusiveSet)
    ).apply(i, (description, supported, primary, weight, maxLevel, minCost, maxCost, anvilCost, exclusive) -> new Enchantment(description,
            new EnchantmentDefinition(supported, primary, weight, maxLevel, minCost, maxCost, anvilCost), exclusive)));

    public int getMaxLevel() { return definition.maxLevel(); }

    public int getMinLevel() { return 1; }

    public int getWeight() { return definition.weight(); }

    public int getAnvilCost() { return definition.anvilCost(); }

    public int getMinCost(int level) { return definition.minCost().calculate(level); }

    public int getMaxCost(int level) { return definition.maxCost().calculate(level); }

    public boolean isSupportedItem(ItemStack stack) { return definition.supportedItems().contains(stack.getItemHolder()); }

    public boolean isPrimaryItem(ItemStack stack) {
        return isSupportedItem(stack) && definition.primaryItems().map(set -> set.contains(stack.getItemHolder())).orElse(true);
    }

    public boolean canEnchant(ItemStack stack) { return isSupportedItem(stack); }

    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        return !a.equals(b) && !a.value().exclusiveSet().contains(b) && !b.value().exclusiveSet().contains(a);
    }

    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        // Minecraft also colours the name, red for enchantments tagged as curses and gray
        // otherwise; this stub copies the description without styling.
        MutableComponent name = enchantment.value().description().copy();
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            name.append(" ").append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }
}
