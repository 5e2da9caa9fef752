// Stand-in for Minecraft's Ingredient: a set of accepted items given by items and item tags, with JSON and network forms.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import org.jetbrains.annotations.Nullable;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    /** One accepted entry: an item, or every item in a tag. */
    public sealed interface Value permits ItemValue, TagValue {
        List<ItemStack> getItems();
    }

    public record ItemValue(ItemStack item) implements Value {
        @Override
        public List<ItemStack> getItems() { return List.of(item); }
    }

    public record TagValue(TagKey<Item> tag) implements Value {
        @Override
        public List<ItemStack> getItems() {
            List<ItemStack> out = new ArrayList<>();
            // A tag with no items, or one the registry does not know, gives an empty list in this
            // stub. Minecraft instead returns one barrier stack named after the empty tag, and its
            // test then accepts that stack too.
            BuiltInRegistries.ITEM.getTag(tag).ifPresent(set -> set.forEach(h -> out.add(new ItemStack(h))));
            return out;
        }
    }

    private static final Codec<Value> VALUE_CODEC = Codec.of(new Codec.Encoder<>() {
        @Override
        public <T> DataResult<T> encode(Value value, DynamicOps<T> ops) {
            return DataResult.success(switch (value) {
                case ItemValue v -> ops.createMap(Stream.of(Pair.of(ops.createString("item"),
                        ops.createString(BuiltInRegistries.ITEM.getKey(v.item().getItem()).toString()))));
                case TagValue v -> ops.createMap(Stream.of(Pair.of(ops.createString("tag"), ops.createString(v.tag().location().toString()))));
            });
        }
    }, new Codec.Decoder<>() {
        @Override
        public <T> DataResult<Value> decode(DynamicOps<T> ops, T input) {
            return ops.getFields(input).flatMap(fields -> {
                if (fields.containsKey("item")) {
                    return ItemStack.ITEM_NAME_CODEC.parse(ops, fields.get("item")).map(item -> new ItemValue(new ItemStack(item)));
                }
                if (fields.containsKey("tag")) {
                    return ResourceLocation.CODEC.parse(ops, fields.get("tag")).map(id -> new TagValue(TagKey.create(Registries.ITEM, id)));
                }
                return DataResult.error(() -> "Ingredient needs an \"item\" or a \"tag\": " + input);
            });
        }
    });

    public static final Codec<Ingredient> CODEC = Codec.of(new Codec.Encoder<>() {
        @Override
        public <T> DataResult<T> encode(Ingredient ingredient, DynamicOps<T> ops) {
            return ingredient.values.size() == 1 ? VALUE_CODEC.encodeStart(ops, ingredient.values.get(0))
                    : VALUE_CODEC.listOf().encodeStart(ops, ingredient.values);
        }
    }, new Codec.Decoder<>() {
        @Override
        public <T> DataResult<Ingredient> decode(DynamicOps<T> ops, T input) {
            if (ops.getStream(input).isSuccess()) return VALUE_CODEC.listOf().parse(ops, input).map(Ingredient::new);
            return VALUE_CODEC.parse(ops, input).map(v -> new Ingredient(List.of(v)));
        }
    });
    public static final Codec<Ingredient> CODEC_NONEMPTY = CODEC.validate(i -> i.values.isEmpty()
            ? DataResult.error(() -> "Item array cannot be empty, at least one item must be defined") : DataResult.success(i));

    /** The network form: the accepted stacks, expanded. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Ingredient decode(RegistryFriendlyByteBuf buf) {
            int n = buf.readVarInt();
            List<ItemStack> stacks = new ArrayList<>(n);
            for (int i = 0; i < n; i++) stacks.add(ItemStack.STREAM_CODEC.decode(buf));
            return of(stacks.stream());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Ingredient ingredient) {
            ItemStack[] items = ingredient.getItems();
            buf.writeVarInt(items.length);
            for (ItemStack s : items) ItemStack.STREAM_CODEC.encode(buf, s);
        }
    };

    private final List<Value> values;
    @Nullable private ItemStack[] itemStacks;

    private Ingredient(List<? extends Value> values) {
        this.values = List.copyOf(values);
    }

    public static Ingredient of() { return EMPTY; }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient of(ItemStack... stacks) { return of(Arrays.stream(stacks)); }

    public static Ingredient of(Stream<ItemStack> stacks) {
        List<Value> values = stacks.filter(s -> !s.isEmpty()).<Value>map(ItemValue::new).toList();
        return values.isEmpty() ? EMPTY : new Ingredient(values);
    }

    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(new TagValue(tag))); }

    public List<Value> getValues() { return values; }

    public ItemStack[] getItems() {
        if (itemStacks == null) {
            Set<ItemStack> seen = new LinkedHashSet<>();
            List<ItemStack> out = new ArrayList<>();
            for (Value v : values) for (ItemStack s : v.getItems()) if (seen.add(s)) out.add(s);
            itemStacks = out.toArray(ItemStack[]::new);
        }
        return itemStacks;
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (Value v : values) {
            if (v instanceof TagValue t ? stack.is(t.tag()) : stack.is(((ItemValue) v).item().getItem())) return true;
        }
        return false;
    }

    public boolean isEmpty() { return values.isEmpty(); }

    @Override
    public boolean equals(Object o) { return o instanceof Ingredient i && i.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }
}
