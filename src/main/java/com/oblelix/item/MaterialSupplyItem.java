package com.oblelix.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Always rendered with a glint and adds no other behaviour to Item.
 */
public final class MaterialSupplyItem extends Item {

    public MaterialSupplyItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Material supply items use the enchantment glint texture without storing an actual enchantment.
        return true;
    }
}
