// Stand-in for Minecraft's ItemStack: an item, a count and a map of data components, with NBT, codec and network forms.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    public static final Codec<Item> ITEM_NAME_CODEC = ResourceLocation.CODEC.comapFlatMap(
            id -> Items.AIR != null && BuiltInRegistries.ITEM.containsKey(id) ? DataResult.success(BuiltInRegistries.ITEM.get(id)) : DataResult.error(() -> "Unknown item: " + id),
            item -> BuiltInRegistries.ITEM.getKey(item));

    /** The changes against the item's default components: values set, and removed defaults as "!id". */
    private static final Codec<Map<DataComponentType<?>, Optional<Object>>> PATCH_CODEC = Codec.of(new Codec.Encoder<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(Map<DataComponentType<?>, Optional<Object>> patch, DynamicOps<T> ops) {
            List<Pair<T, T>> out = new ArrayList<>();
            for (var e : patch.entrySet()) {
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
                Codec codec = e.getKey().codec();
                if (id == null || codec == null) continue;
                if (e.getValue().isEmpty()) {
                    out.add(Pair.of(ops.createString("!" + id), ops.createMap(java.util.stream.Stream.empty())));
                    continue;
                }
                DataResult<T> value = codec.encodeStart(ops, e.getValue().get());
                if (value.isError()) return DataResult.error(() -> "Component " + id + ": " + value.error().get().message());
                out.add(Pair.of(ops.createString(id.toString()), value.getOrThrow()));
            }
            return DataResult.success(ops.createMap(out.stream()));
        }
    }, new Codec.Decoder<>() {
        @Override
        public <T> DataResult<Map<DataComponentType<?>, Optional<Object>>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(stream -> {
                Map<DataComponentType<?>, Optional<Object>> out = new LinkedHashMap<>();
                for (Pair<T, T> p : (Iterable<Pair<T, T>>) stream::iterator) {
                    String key = ops.getStringValue(p.getFirst()).result().orElse("");
                    boolean removed = key.startsWith("!");
                    ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null || type.codec() == null) return DataResult.error(() -> "Unknown component: " + key);
                    if (removed) {
                        out.put(type, Optional.empty());
                        continue;
                    }
                    DataResult<?> value = type.codec().parse(ops, p.getSecond());
                    if (value.isError()) return DataResult.error(() -> "Component " + key + ": " + value.error().get().message());
                    out.put(type, Optional.of(value.getOrThrow()));
                }
                return DataResult.success(out);
            });
        }
    });

    /**
     * The count field accepts any int in this stub. Minecraft's codec limits it to 1 through 99.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.<ItemStack>create(i -> i.group(
            ITEM_NAME_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            PATCH_CODEC.optionalFieldOf("components", Map.of()).forGetter(ItemStack::patch)
    ).apply(i, (item, count, patch) -> new ItemStack(item, count, patch))).validate(s -> s.isEmpty() ? DataResult.error(() -> "Empty stack") : DataResult.success(s));
    public static final Codec<ItemStack> STRICT_CODEC = CODEC.validate(s -> s.getCount() > s.getMaxStackSize()
            ? DataResult.error(() -> "Count " + s.getCount() + " above max stack size " + s.getMaxStackSize()) : DataResult.success(s));

    /**
     * Writes the item as its id string and the component patch as NBT. Minecraft writes the item's
     * numeric registry id and uses a component-patch stream codec, so these bytes do not match the
     * game's.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf()));
            Tag components = buf.readNbt();
            Map<DataComponentType<?>, Optional<Object>> patch = components == null ? Map.of()
                    : PATCH_CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, buf.registryAccess()), components).getOrThrow();
            return new ItemStack(item, count, patch);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.getCount());
            buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            buf.writeNbt(PATCH_CODEC.encodeStart(RegistryOps.create(NbtOps.INSTANCE, buf.registryAccess()), stack.patch()).getOrThrow());
        }
    };
    /**
     * Empty stacks throw IllegalStateException here. Minecraft throws Netty's DecoderException
     * when reading and EncoderException when writing.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
            if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
            OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };

    @Nullable private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack(Void empty) {
        this.item = null;
        this.components = new LinkedHashMap<>();
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.defaultComponents());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Optional<Object>> patch) {
        this(item, count);
        patch.forEach((type, value) -> {
            if (value.isPresent()) components.put(type, value.get());
            else components.remove(type);
        });
    }

    private Map<DataComponentType<?>, Optional<Object>> patch() {
        Map<DataComponentType<?>, Optional<Object>> patch = new LinkedHashMap<>();
        Map<DataComponentType<?>, Object> defaults = getItem().defaultComponents();
        components.forEach((type, value) -> {
            if (!Objects.equals(defaults.get(type), value)) patch.put(type, Optional.of(value));
        });
        defaults.keySet().forEach(type -> {
            if (!components.containsKey(type)) patch.put(type, Optional.empty());
        });
        return patch;
    }

    // ---- item and count ----

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) { setCount(getCount() + amount); }

    public void shrink(int amount) { grow(-amount); }

    /**
     * Always shrinks in this stub and ignores the entity. Minecraft skips the shrink when the
     * entity has infinite materials, as a creative player does.
     */
    public void consume(int amount, @Nullable LivingEntity entity) { shrink(amount); }

    /**
     * Read from the item only. Minecraft reads the stack's max-stack-size component, so in this
     * stub a stack cannot change its own limit.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    // ---- comparisons ----

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }

    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    public boolean is(Predicate<Holder<Item>> predicate) { return predicate.test(getItemHolder()); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- data components ----

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public <T> @Nullable T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    public <T, U> @Nullable T update(DataComponentType<T> type, T fallback, U argument, java.util.function.BiFunction<T, U, T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback), argument));
    }

    // ---- damage ----

    public int getMaxDamage() {
        // Read from the item only, unlike Minecraft, which reads the stack's max-damage component.
        return getItem().getMaxDamage();
    }

    /**
     * No unbreakable check in this stub. Minecraft also requires the stack to lack the unbreakable
     * component and to have a damage component.
     */
    public boolean isDamageableItem() { return !isEmpty() && getMaxDamage() > 0; }

    public int getDamageValue() { return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, Math.max(0, getMaxDamage())); }

    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.clamp(damage, 0, Math.max(0, getMaxDamage()))); }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    /** Adds damage; a stack whose damage reaches its max breaks (shrinks by one) and onBreak gets the item. */
    public void hurtAndBreak(int amount, ServerLevel level, @Nullable LivingEntity entity, Consumer<Item> onBreak) {
        // Unbreaking and creative players are not handled here. Minecraft scales the amount by
        // enchantments and skips the damage for players with infinite materials.
        if (!isDamageableItem() || amount <= 0) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            setDamageValue(0);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot) {
        // Passes an empty break callback. Unlike in Minecraft, nothing tells the entity that its
        // equipped item broke, so no break sound or particles follow.
        if (entity.level() instanceof ServerLevel serverLevel) hurtAndBreak(amount, serverLevel, entity, item -> { });
    }

    // ---- enchantments ----

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }

    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }

    public boolean isEnchantable() { return getItem().isEnchantable(this); }

    /**
     * Always writes the enchantments component, even for an enchanted book. For a book,
     * Minecraft's enchant updates the stored-enchantments component instead.
     */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(getEnchantments());
        mutable.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, mutable.toImmutable());
    }

    // ---- names and item behaviour ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    /**
     * Returns the bare hover name. Minecraft's version wraps it in brackets, colours it by rarity
     * and adds an item hover event.
     */
    public Component getDisplayName() { return getHoverName(); }

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    /**
     * Ignores the enchantment-glint-override component. Minecraft checks that component before
     * asking the item.
     */
    public boolean hasFoil() { return getItem().isFoil(this); }

    public ItemAttributeModifiers getAttributeModifiers() {
        return getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
    }

    /**
     * Always empty in this stub, whereas Minecraft asks the item for its tooltip image.
     */
    public Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() { return Optional.empty(); }

    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }

    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    public boolean canPerformAction(net.neoforged.neoforge.common.ItemAbility ability) { return getItem().canPerformAction(this, ability); }

    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, Void> capability) { return capability.getCapability(this, null); }

    public net.minecraft.world.InteractionResultHolder<ItemStack> use(Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return getItem().useOn(context);
    }

    public void inventoryTick(Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    // ---- NBT ----

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(RegistryOps.create(NbtOps.INSTANCE, registries), this).getOrThrow();
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        Tag tag = save(registries);
        if (prefix instanceof CompoundTag out && tag instanceof CompoundTag in) {
            out.merge(in);
            return out;
        }
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, registries), tag).resultOrPartial();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
