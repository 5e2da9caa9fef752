/*
 * Makes an item that strips blocks the way an axe does. useOn asks the clicked block for its
 * AXE_STRIP modified state, and if there is one, the strip sound plays on both sides. Only the
 * server changes the block, emits the block-change game event, and credits the player with the
 * advancement trigger and the item-used stat.
 */
package com.oblelix.item;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class PlaneItem extends Item {
    public PlaneItem(Properties pProperties) {
        super(pProperties);
    }

    // the plane strips logs the way an axe does
    public boolean canPerformAction(ItemStack stack, ItemAbility itemAbility) {
        return itemAbility == ItemAbilities.AXE_STRIP;
    }

    @Override
    public InteractionResult useOn(UseOnContext pContext) {
        Level level = pContext.getLevel();
        BlockPos pos = pContext.getClickedPos();
        BlockState oldState = level.getBlockState(pos);
        // Passing false makes a real change rather than a simulated one. A null result means the
        // block has no stripped form.
        BlockState newState = oldState.getToolModifiedState(pContext, ItemAbilities.AXE_STRIP, false);

        // Returning PASS lets other use handling proceed.
        if (newState == null)
            return InteractionResult.PASS;

        level.playSound(pContext.getPlayer(), pos, SoundEvents.AXE_STRIP, SoundSource.BLOCKS, 1.0F, 1.0F);
        if (!level.isClientSide) {
            // Flag 11 combines 1, 2 and 8: neighbours are updated, clients are sent the change,
            // and the re-render happens at once.
            level.setBlock(pos, newState, 11);
            level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(pContext.getPlayer(), newState));
            if (pContext.getPlayer() instanceof ServerPlayer serverPlayer) {
                CriteriaTriggers.ITEM_USED_ON_BLOCK.trigger(serverPlayer, pos, pContext.getItemInHand());
                serverPlayer.awardStat(Stats.ITEM_USED.get(this));
            }
        }
        // Returns success on the client, which swings the hand, and consume on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
