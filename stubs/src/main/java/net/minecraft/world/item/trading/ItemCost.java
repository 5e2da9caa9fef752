// Stand-in for Minecraft's ItemCost: what a trade asks for (item, count, required components).
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPredicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Holder<Item> item, int count, DataComponentPredicate components) {
    public static final Codec<ItemCost> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemStack.ITEM_NAME_CODEC.fieldOf("id").forGetter(c -> c.item().value()),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemCost::count),
            DataComponentPredicate.CODEC.optionalFieldOf("components", DataComponentPredicate.EMPTY).forGetter(ItemCost::components)
    ).apply(i, (item, count, components) -> new ItemCost(item.builtInRegistryHolder(), count, components)));
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemCost> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemCost decode(RegistryFriendlyByteBuf buf) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf()));
            // Components are neither written nor read, so a decoded cost always carries the empty
            // predicate; Minecraft's stream codec sends the components too.
            return new ItemCost(item, buf.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemCost cost) {
            buf.writeUtf(BuiltInRegistries.ITEM.getKey(cost.item().value()).toString());
            buf.writeVarInt(cost.count());
        }
    };

    public ItemCost(ItemLike item) { this(item, 1); }

    public ItemCost(ItemLike item, int count) { this(item.asItem().builtInRegistryHolder(), count, DataComponentPredicate.EMPTY); }

    public ItemStack itemStack() {
        // The predicate's components are not put on the stack, unlike Minecraft, which applies
        // them to the cost's stack.
        ItemStack stack = new ItemStack(item, count);
        return stack;
    }

    public boolean test(ItemStack stack) { return stack.is(item) && components.test(stack); }
}
