/*
 * Lets a player move one villager between a held villager house item and a block that implements
 * the two transfer methods. tryTransfer chooses the direction from sneaking, calls the target, and
 * on success writes the changed stack back into the hand.
 */
package com.oblelix.blockentity;

import com.oblelix.registry.ModItems;
import com.oblelix.util.ObleLixData;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface ObleLixTransferTarget
{
    boolean insertOneVillagerFromHouse(ItemStack stack);

    boolean extractOneVillagerToHouse(ItemStack stack);

    static InteractionResult tryTransfer(ObleLixTransferTarget target, Player player, InteractionHand hand)
    {
        ItemStack heldStack = player.getItemInHand(hand);
        if (!heldStack.is(ModItems.VILLAGER_HOUSE.get()))
        {
            return InteractionResult.PASS;
        }

        boolean transferred = player.isShiftKeyDown() ? target.extractOneVillagerToHouse(heldStack) : target.insertOneVillagerFromHouse(heldStack);
        if (!transferred)
        {
            return InteractionResult.PASS;
        }

        ObleLixData.ensureInitialized(heldStack);
        // The edited stack is swapped for a fresh copy, and the inventory is marked changed, so
        // the hand ends up holding a new stack object with the updated data.
        player.setItemInHand(hand, heldStack.copy());
        player.getInventory().setChanged();
        return InteractionResult.CONSUME;
    }
}
