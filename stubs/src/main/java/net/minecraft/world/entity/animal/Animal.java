// Stand-in for Minecraft's Animal: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (inLove > 0) inLove--;
    }

    /**
     * Abstract in Minecraft; here false unless overridden.
     */
    public boolean isFood(ItemStack stack) { return false; }
    public boolean canFallInLove() { return inLove <= 0; }

    public void setInLove(Player player) {
        // Player ignored; Minecraft records them as the love cause.
        this.inLove = 600;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("InLove", inLove);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inLove = tag.getInt("InLove");
    }
}
