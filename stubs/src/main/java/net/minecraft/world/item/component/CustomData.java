// Stand-in for Minecraft's CustomData: the CUSTOM_DATA component, an immutable view over a CompoundTag.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import com.mojang.serialization.Codec;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    public static final Codec<CustomData> CODEC = Codec.of(new Codec.Encoder<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(CustomData data, com.mojang.serialization.DynamicOps<T> ops) {
            return com.mojang.serialization.DataResult.success(NbtOps.INSTANCE.convertTo(ops, data.tag));
        }
    }, new Codec.Decoder<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<CustomData> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            // Only a compound tag decodes in this stub, whereas Minecraft's CustomData codec also
            // accepts the tag written as an SNBT string.
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag c ? com.mojang.serialization.DataResult.success(of(c))
                    : com.mojang.serialization.DataResult.error(() -> "Not a compound tag: " + tag);
        }
    });

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) stack.remove(type);
        else stack.set(type, of(tag));
    }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CompoundTag tag = stack.getOrDefault(type, EMPTY).copyTag();
        updater.accept(tag);
        set(type, stack, tag);
    }

    public CustomData update(Consumer<CompoundTag> updater) {
        CompoundTag copy = copyTag();
        updater.accept(copy);
        return new CustomData(copy);
    }

    public CompoundTag copyTag() { return tag.copy(); }

    /** The held tag itself; callers must not change it. */
    public CompoundTag getUnsafe() { return tag; }

    public boolean contains(String key) { return tag.contains(key); }

    public boolean isEmpty() { return tag.isEmpty(); }

    @Override
    public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }

    @Override
    public int hashCode() { return tag.hashCode(); }

    @Override
    public String toString() { return tag.toString(); }
}
