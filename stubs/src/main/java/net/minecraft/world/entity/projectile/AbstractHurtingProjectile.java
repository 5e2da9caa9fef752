// Stand-in for Minecraft's AbstractHurtingProjectile: a projectile pushed along its heading each tick.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected float getInertia() {
        // This also applies in water; Minecraft slows these projectiles to 0.8 inertia in water.
        return 0.95F;
    }

    @Override
    public void tick() {
        if (getDeltaMovement().lengthSqr() > 0.0) {
            setDeltaMovement(getDeltaMovement().add(getDeltaMovement().normalize().scale(accelerationPower)));
        }
        super.tick();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("acceleration_power", accelerationPower);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("acceleration_power")) accelerationPower = tag.getDouble("acceleration_power");
    }
}
