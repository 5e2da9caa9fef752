/*
 * A plain item that accepts enchanting only while it has no enchantments, with an enchantability
 * value of 10.
 */
package com.oblelix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class EnchantMemoryItem extends Item {
    public EnchantMemoryItem(Properties properties) {
        super(properties);
    }

    public boolean isEnchantable(ItemStack stack) {
        return !stack.isEnchanted();
    }

    public int getEnchantmentValue() {
        return 10;
    }
}
