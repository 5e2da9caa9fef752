/*
 * Declares a getter and setter for one food ItemStack, plus the data key used to store it.
 */
package com.oblelix.menu;

import net.minecraft.world.item.ItemStack;

public interface VillagerFoodInventory {
    String FOOD_STACK_DATA_KEY = "ObleLixFoodStack";

    ItemStack obleLix$getFoodStack();

    void obleLix$setFoodStack(ItemStack foodStack);
}
