// Stand-in for Minecraft's TamableAnimal: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    private boolean inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void setInSittingPose(boolean sitting) { this.inSittingPose = sitting; }
}
