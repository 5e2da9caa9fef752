// Stand-in for Minecraft's DataComponentPredicate: components a stack must carry with equal values (used by trade costs).
package net.minecraft.core.component;

import java.util.Map;
import java.util.Objects;

import com.mojang.serialization.Codec;
import net.minecraft.world.item.ItemStack;

public final class DataComponentPredicate {
    public static final DataComponentPredicate EMPTY = new DataComponentPredicate(Map.of());
    /**
     * Decodes any input to EMPTY and encodes no components, unlike Minecraft's codec, which reads
     * and writes the expected component values.
     */
    public static final Codec<DataComponentPredicate> CODEC = Codec.unit(EMPTY);

    private final Map<DataComponentType<?>, Object> expected;

    private DataComponentPredicate(Map<DataComponentType<?>, Object> expected) {
        this.expected = expected;
    }

    public static <T> DataComponentPredicate of(DataComponentType<T> type, T value) {
        return new DataComponentPredicate(Map.of(type, value));
    }

    public boolean test(ItemStack stack) {
        for (var e : expected.entrySet()) if (!Objects.equals(stack.get(e.getKey()), e.getValue())) return false;
        return true;
    }

    @Override
    public boolean equals(Object o) { return o instanceof DataComponentPredicate p && p.expected.equals(expected); }

    @Override
    public int hashCode() { return expected.hashCode(); }
}
