// Stand-in for Minecraft's AbstractPiglin: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class AbstractPiglin extends Monster {
    private boolean immuneToZombification;

    protected AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }

    public void setImmuneToZombification(boolean immune) { this.immuneToZombification = immune; }
}
