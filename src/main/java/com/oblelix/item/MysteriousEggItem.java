/*
 * Throws the held stack as a MysteriousEggEntity. The throw sound plays on both sides, but only
 * the server spawns the entity. The stat is awarded, and one item is removed unless the player has
 * the instabuild ability.
 */
package com.oblelix.item;

import com.oblelix.entity.MysteriousEggEntity;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Thrown like an egg. The flying MysteriousEggEntity decides what happens on impact.
 */
public class MysteriousEggItem extends Item {
    public MysteriousEggItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The random float in [0,1) makes the divisor run from 0.8 to 1.2, so the pitch varies
        // between 0.5 (0.4/0.8) and about 0.33 (0.4/1.2).
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EGG_THROW, SoundSource.PLAYERS,
                0.5F, 0.4F / (level.getRandom().nextFloat() * 0.4F + 0.8F));
        if (!level.isClientSide) {
            MysteriousEggEntity egg = new MysteriousEggEntity(level, player);
            // The entity is handed the stack before one item is removed from it below.
            egg.setItem(stack);
            // Same launch as a vanilla egg: in the look direction, speed 1.5, spread 1.
            egg.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.5F, 1.0F);
            level.addFreshEntity(egg);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
