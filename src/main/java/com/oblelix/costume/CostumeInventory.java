/*
 * Lets an entity hold one costume stack, with a fixed data key name for storing it.
 */
package com.oblelix.costume;

import net.minecraft.world.item.ItemStack;

public interface CostumeInventory {
    String COSTUME_STACK_DATA_KEY = "ObleLixCostumeStack";

    ItemStack obleLix$getCostumeStack();
    void obleLix$setCostumeStack(ItemStack stack);
}
