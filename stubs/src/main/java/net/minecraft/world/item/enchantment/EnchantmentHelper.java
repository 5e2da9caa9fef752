// Stand-in for Minecraft's EnchantmentHelper: reading and writing item enchantments, and picking table offers from candidates.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class EnchantmentHelper {
    private static DataComponentType<ItemEnchantments> componentType(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(componentType(stack), ItemEnchantments.EMPTY);
    }

    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        stack.set(componentType(stack), enchantments);
    }

    // Enchantment effect components are not modelled here: the values pass through unchanged.
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        return damage;
    }

    public static float modifyKnockback(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float knockback) {
        return knockback;
    }

    public static void doPostAttackEffectsWithItemSource(ServerLevel level, Entity target, DamageSource source, ItemStack weapon) {
    }

    /** Candidates whose cost window holds the power, at the highest such level; books take every candidate. */
    public static List<EnchantmentInstance> getAvailableEnchantmentResults(int power, ItemStack stack, Stream<Holder<Enchantment>> candidates) {
        List<EnchantmentInstance> out = new ArrayList<>();
        boolean book = stack.is(Items.BOOK);
        candidates.filter(h -> book || h.value().isPrimaryItem(stack)).forEach(h -> {
            Enchantment e = h.value();
            for (int level = e.getMaxLevel(); level >= e.getMinLevel(); level--) {
                if (power >= e.getMinCost(level) && power <= e.getMaxCost(level)) {
                    out.add(new EnchantmentInstance(h, level));
                    break;
                }
            }
        });
        return out;
    }

    /** Weighted picks from the available results; each further pick needs a roll under the halving power and a compatible entry. */
    public static List<EnchantmentInstance> selectEnchantment(RandomSource random, ItemStack stack, int power, Stream<Holder<Enchantment>> candidates) {
        List<EnchantmentInstance> result = new ArrayList<>();
        // Minecraft first adjusts the power by the item's enchantability with a random spread, and
        // returns nothing for an item that cannot be enchanted. This stub passes the given power
        // straight to the candidate filter.
        List<EnchantmentInstance> available = getAvailableEnchantmentResults(power, stack, candidates);
        if (available.isEmpty()) return result;
        result.add(pick(random, available));
        while (random.nextInt(50) <= power) {
            EnchantmentInstance last = result.get(result.size() - 1);
            available.removeIf(i -> !Enchantment.areCompatible(last.enchantment, i.enchantment));
            if (available.isEmpty()) break;
            result.add(pick(random, available));
            power /= 2;
        }
        return result;
    }

    private static EnchantmentInstance pick(RandomSource random, List<EnchantmentInstance> from) {
        int total = from.stream().mapToInt(i -> Math.max(1, i.enchantment.value().getWeight())).sum();
        int roll = random.nextInt(total);
        for (EnchantmentInstance i : from) {
            roll -= Math.max(1, i.enchantment.value().getWeight());
            if (roll < 0) return i;
        }
        return from.get(from.size() - 1);
    }
}
