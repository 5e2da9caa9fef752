/*
 * Replaces the enchanting table's enchantment roll. The menu's random is reseeded from the synced
 * seed plus the slot index, so a slot gives the same result on every roll with that seed. An
 * enchant memory item gets one enchantment drawn uniformly from the whole registry at a random
 * level. Other items use the standard selection over enchantments tagged for the enchanting table,
 * and a book that rolls more than one enchantment loses one of them at random.
 */
package com.oblelix.mixin;

import com.oblelix.registry.ModItems;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(EnchantmentMenu.class)
public abstract class EnchantmentMenuMixin {

  @Shadow
  @Final
  private RandomSource random;

  @Shadow
  @Final
  private DataSlot enchantmentSeed;

  @Overwrite
  private List<EnchantmentInstance> getEnchantmentList(RegistryAccess registryAccess, ItemStack stack, int slot, int cost) {
    // Adding the slot index gives each slot its own sequence while keeping that slot's result
    // stable for the same seed.
    random.setSeed(enchantmentSeed.get() + slot);
    if (stack.is(ModItems.ENCHANT_MEMORY.get())) {
      List<Holder<Enchantment>> enchantments = registryAccess.registryOrThrow(Registries.ENCHANTMENT)
          .holders()
          .<Holder<Enchantment>>map(holder -> holder)
          .collect(Collectors.toList());
      if (enchantments.isEmpty()) {
        return List.of();
      }

      // Draws from every registered enchantment, not just the table tag; a max level of 5 gives
      // nextInt(5) in 0 to 4, so the level is 1 to 5.
      Holder<Enchantment> enchantment = enchantments.get(random.nextInt(enchantments.size()));
      int level = random.nextInt(enchantment.value().getMaxLevel()) + 1;
      return List.of(new EnchantmentInstance(enchantment, level));
    }

    Optional<HolderSet.Named<Enchantment>> enchantments = registryAccess.registryOrThrow(Registries.ENCHANTMENT)
        .getTag(EnchantmentTags.IN_ENCHANTING_TABLE);
    // With no enchanting-table tag in the registry, the roll returns an empty list.
    if (enchantments.isEmpty()) {
      return List.of();
    }

    List<EnchantmentInstance> result = EnchantmentHelper.selectEnchantment(random, stack, cost, enchantments.get().stream());
    if (stack.is(Items.BOOK) && result.size() > 1) {
      result.remove(random.nextInt(result.size()));
    }
    return result;
  }
}
