// Stand-in for Minecraft's PotionBrewing: container and potion mixes, checked and applied as the brewing callers ask.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PotionBrewing {
    private final List<Item> containers;
    private final List<Mix<Item>> containerMixes;
    private final List<Mix<Holder<Potion>>> potionMixes;

    private record Mix<T>(T from, Item ingredient, T to) {
    }

    PotionBrewing(List<Item> containers, List<Mix<Item>> containerMixes, List<Mix<Holder<Potion>>> potionMixes) {
        this.containers = containers;
        this.containerMixes = containerMixes;
        this.potionMixes = potionMixes;
    }

    public boolean isIngredient(ItemStack stack) {
        return isContainerIngredient(stack) || isPotionIngredient(stack);
    }

    public boolean isContainerIngredient(ItemStack stack) {
        return containerMixes.stream().anyMatch(m -> stack.is(m.ingredient()));
    }

    public boolean isPotionIngredient(ItemStack stack) {
        return potionMixes.stream().anyMatch(m -> stack.is(m.ingredient()));
    }

    public boolean isInput(ItemStack stack) {
        return containers.stream().anyMatch(stack::is);
    }

    public boolean hasMix(ItemStack potion, ItemStack ingredient) {
        if (!isInput(potion)) return false;
        return containerMixes.stream().anyMatch(m -> potion.is(m.from()) && ingredient.is(m.ingredient()))
                || potionMixes.stream().anyMatch(m -> potionOf(potion).is(m.from()) && ingredient.is(m.ingredient()));
    }

    public ItemStack mix(ItemStack ingredient, ItemStack potion) {
        if (potion.isEmpty()) return potion;
        // Unlike Minecraft, which returns the stack unchanged when it holds no potion, this goes
        // on, so a container mix can still turn a potion-less stack into a new container item.
        PotionContents contents = potionOf(potion);
        for (Mix<Item> m : containerMixes) {
            if (potion.is(m.from()) && ingredient.is(m.ingredient())) {
                ItemStack out = new ItemStack(m.to());
                out.set(DataComponents.POTION_CONTENTS, contents);
                return out;
            }
        }
        for (Mix<Holder<Potion>> m : potionMixes) {
            if (contents.is(m.from()) && ingredient.is(m.ingredient())) {
                ItemStack out = potion.copy();
                out.set(DataComponents.POTION_CONTENTS, contents.withPotion(m.to()));
                return out;
            }
        }
        return potion;
    }

    private static PotionContents potionOf(ItemStack stack) {
        return stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
    }

    /**
     * Registers only a short list of vanilla mixes and ignores flags, whereas Minecraft's
     * bootstrap registers the full set and hands the flags to its builder so that mixes using
     * disabled items are dropped.
     */
    public static PotionBrewing bootstrap(FeatureFlagSet flags) {
        Builder b = new Builder();
        b.addContainer(Items.POTION);
        b.addContainer(Items.SPLASH_POTION);
        b.addContainer(Items.LINGERING_POTION);
        b.addContainerRecipe(Items.POTION, Items.GUNPOWDER, Items.SPLASH_POTION);
        b.addContainerRecipe(Items.SPLASH_POTION, Items.DRAGON_BREATH, Items.LINGERING_POTION);
        b.addMix(Potions.WATER, Items.NETHER_WART, Potions.AWKWARD);
        b.addMix(Potions.WATER, Items.FERMENTED_SPIDER_EYE, Potions.WEAKNESS);
        b.addMix(Potions.AWKWARD, Items.MAGMA_CREAM, Potions.FIRE_RESISTANCE);
        b.addMix(Potions.AWKWARD, Items.SUGAR, Potions.SWIFTNESS);
        b.addMix(Potions.AWKWARD, Items.GLISTERING_MELON_SLICE, Potions.HEALING);
        b.addMix(Potions.AWKWARD, Items.SPIDER_EYE, Potions.POISON);
        b.addMix(Potions.AWKWARD, Items.GHAST_TEAR, Potions.REGENERATION);
        b.addMix(Potions.SWIFTNESS, Items.FERMENTED_SPIDER_EYE, Potions.SLOWNESS);
        b.addMix(Potions.HEALING, Items.FERMENTED_SPIDER_EYE, Potions.HARMING);
        b.addMix(Potions.POISON, Items.FERMENTED_SPIDER_EYE, Potions.HARMING);
        return b.build();
    }

    public static class Builder {
        private final List<Item> containers = new ArrayList<>();
        private final List<Mix<Item>> containerMixes = new ArrayList<>();
        private final List<Mix<Holder<Potion>>> potionMixes = new ArrayList<>();

        public void addContainer(Item item) { containers.add(item); }

        public void addContainerRecipe(Item from, Item ingredient, Item to) { containerMixes.add(new Mix<>(from, ingredient, to)); }

        public void addMix(Holder<Potion> from, Item ingredient, Holder<Potion> to) { potionMixes.add(new Mix<>(from, ingredient, to)); }

        public PotionBrewing build() { return new PotionBrewing(List.copyOf(containers), List.copyOf(containerMixes), List.copyOf(potionMixes)); }
    }
}
