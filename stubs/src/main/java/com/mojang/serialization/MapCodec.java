// Stand-in for DataFixerUpper's MapCodec: a codec for a group of named fields inside a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Decodes and encodes a value as a group of named fields. codec() makes a whole-object Codec from
 * it: decoding reads the input's fields and keeps the input as the remainder, and encoding merges
 * the encoded fields into the prefix. field and optionalField handle one key through a value codec
 * and put the key name in front of errors. optionalField treats a missing key, or one equal to
 * ops.empty(), as Optional.empty() and writes no key for an empty Optional.
 */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decodeFields(DynamicOps<T> ops, Map<String, T> fields);

    public abstract <T> DataResult<Map<String, T>> encodeFields(A input, DynamicOps<T> ops);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getFields(input).flatMap(f -> self.decodeFields(ops, f)).map(a -> Pair.of(a, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encodeFields(input, ops).flatMap(f -> ops.mergeFields(prefix, f));
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<S> decodeFields(DynamicOps<T> ops, Map<String, T> fields) {
                return self.decodeFields(ops, fields).flatMap(a -> (DataResult<S>) to.apply(a));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<Map<String, T>> encodeFields(S input, DynamicOps<T> ops) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encodeFields(a, ops));
            }
        };
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decodeFields(DynamicOps<T> ops, Map<String, T> fields) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> DataResult<Map<String, T>> encodeFields(A input, DynamicOps<T> ops) {
                return DataResult.success(Map.of());
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decodeFields(DynamicOps<T> ops, Map<String, T> fields) {
                T value = fields.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + fields.keySet());
                return codec.parse(ops, value).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encodeFields(A input, DynamicOps<T> ops) {
                return codec.encodeStart(ops, input).map(v -> Map.of(name, v));
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decodeFields(DynamicOps<T> ops, Map<String, T> fields) {
                T value = fields.get(name);
                if (value == null || value.equals(ops.empty())) return DataResult.success(Optional.empty());
                return codec.parse(ops, value).mapError(e -> name + ": " + e).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encodeFields(Optional<A> input, DynamicOps<T> ops) {
                if (input.isEmpty()) return DataResult.success(Map.of());
                return codec.encodeStart(ops, input.get()).map(v -> Map.of(name, v));
            }
        };
    }
}
