// Stand-in for Minecraft's UseItemGoal: equips and uses an item while its condition holds.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

public class UseItemGoal<T extends Mob> extends Goal {
    private final T mob;
    private final ItemStack item;
    private final SoundEvent finishUsingSound;
    private final Predicate<? super T> canUseSelector;

    public UseItemGoal(T mob, ItemStack item, SoundEvent finishUsingSound, Predicate<? super T> canUseSelector) {
        this.mob = mob;
        this.item = item;
        this.finishUsingSound = finishUsingSound;
        this.canUseSelector = canUseSelector;
    }

    @Override
    public boolean canUse() {
        return canUseSelector.test(mob);
    }

    @Override
    public boolean canContinueToUse() {
        return mob.isUsingItem();
    }

    @Override
    public void start() {
        mob.setItemInHand(InteractionHand.MAIN_HAND, item.copy());
        mob.startUsingItem(InteractionHand.MAIN_HAND);
    }

    @Override
    public void stop() {
        mob.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Pitch is fixed at 1.0 here; Minecraft varies it randomly between 0.9 and 1.1.
        if (finishUsingSound != null) mob.playSound(finishUsingSound, 1.0F, 1.0F);
    }
}
