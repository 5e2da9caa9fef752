// Stand-in for Minecraft's PotionContents: the POTION_CONTENTS data component (potion, custom colour, custom effects).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());
    private static final int BASE_COLOR = 0xFF385DC6;
    public static final Codec<PotionContents> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.POTION.holderByNameCodec().optionalFieldOf("potion").forGetter(PotionContents::potion),
            Codec.INT.optionalFieldOf("custom_color").forGetter(PotionContents::customColor),
            MobEffectInstance.CODEC.listOf().optionalFieldOf("custom_effects", List.of()).forGetter(PotionContents::customEffects)
    ).apply(i, PotionContents::new));

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of());
    }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    /**
     * Compares holders with equals and ignores custom effects, whereas Minecraft's check also
     * requires the custom effect list to be empty.
     */
    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().equals(other);
    }

    public boolean hasEffects() {
        return !customEffects.isEmpty() || potion.isPresent() && !potion.get().value().getEffects().isEmpty();
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }

    public PotionContents withPotion(Holder<Potion> other) {
        return new PotionContents(Optional.of(other), customColor, customEffects);
    }

    public int getColor() {
        return customColor.orElseGet(() -> getColorOptional(getAllEffects()).orElse(BASE_COLOR));
    }

    public static int getColor(Holder<Potion> potion) {
        return getColorOptional(potion.value().getEffects()).orElse(BASE_COLOR);
    }

    /** Average of the effect colours weighted by amplifier + 1, as opaque ARGB. */
    public static Optional<Integer> getColorOptional(Iterable<MobEffectInstance> effects) {
        int r = 0, g = 0, b = 0, total = 0;
        for (MobEffectInstance e : effects) {
            if (!e.isVisible()) continue;
            int c = e.getEffect().value().getColor();
            int w = e.getAmplifier() + 1;
            r += w * (c >> 16 & 0xFF);
            g += w * (c >> 8 & 0xFF);
            b += w * (c & 0xFF);
            total += w;
        }
        return total == 0 ? Optional.empty() : Optional.of(0xFF000000 | (r / total) << 16 | (g / total) << 8 | (b / total));
    }
}
