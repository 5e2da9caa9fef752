// Stand-in for DataFixerUpper's DynamicOps: reads and builds one serialized format (JSON, NBT).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Stream<Pair<T, T>> entries);

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    DataResult<Number> getNumberValue(T input);

    default Number getNumberValue(T input, Number defaultValue) {
        return getNumberValue(input).result().orElse(defaultValue);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default DataResult<T> get(T input, String key) {
        return getMapValues(input).flatMap(s -> s
                .filter(p -> getStringValue(p.getFirst()).result().map(key::equals).orElse(false))
                .findFirst()
                .map(p -> DataResult.success(p.getSecond()))
                .orElseGet(() -> DataResult.error(() -> "No key " + key + " in " + input)));
    }

    /** The entries of a map as string keys in order, or an error if the input is not a map. */
    default DataResult<Map<String, T>> getFields(T input) {
        return getMapValues(input).flatMap(s -> {
            Map<String, T> out = new LinkedHashMap<>();
            for (Pair<T, T> p : (Iterable<Pair<T, T>>) s::iterator) {
                DataResult<String> k = getStringValue(p.getFirst());
                if (k.isError()) return DataResult.error(() -> "Map key is not a string: " + p.getFirst());
                out.put(k.getOrThrow(), p.getSecond());
            }
            return DataResult.success(out);
        });
    }

    default T createFields(Map<String, T> fields) {
        return createMap(fields.entrySet().stream().map(e -> Pair.of(createString(e.getKey()), e.getValue())));
    }

    /** Adds fields to a map value; an empty prefix counts as an empty map. */
    default DataResult<T> mergeFields(T prefix, Map<String, T> fields) {
        if (prefix == null || prefix.equals(empty())) return DataResult.success(createFields(fields));
        return getFields(prefix).map(existing -> {
            Map<String, T> all = new LinkedHashMap<>(existing);
            all.putAll(fields);
            return createFields(all);
        });
    }

    default <U> U convertTo(DynamicOps<U> out, T input) {
        // In DataFixerUpper each format implements convertTo itself; this default checks for a
        // map, then a string, a number and a list, in that order, and gives the target's empty
        // value for anything else.
        if (input == null || input.equals(empty())) return out.empty();
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) {
            return out.createMap(map.getOrThrow().map(p -> Pair.of(convertTo(out, p.getFirst()), convertTo(out, p.getSecond()))));
        }
        DataResult<String> str = getStringValue(input);
        if (str.isSuccess()) return out.createString(str.getOrThrow());
        DataResult<Number> num = getNumberValue(input);
        if (num.isSuccess()) return out.createNumeric(num.getOrThrow());
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) {
            List<U> items = list.getOrThrow().map(e -> convertTo(out, e)).toList();
            return out.createList(items.stream());
        }
        return out.empty();
    }
}
