package com.oblelix.blockentity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The ghast house's fireball when its fire setting is off. It hits like a ghast fireball, with
 * power 1 plus the gunpowder spent, but its explosion lights no fire.
 */
public class GhastHouseFireball extends LargeFireball {
    private final int gunpowder;
    private final boolean fireEnabled;

    public GhastHouseFireball(Level level, int gunpowder, boolean fireEnabled) {
        super(EntityType.FIREBALL, level);
        this.gunpowder = Math.max(0, gunpowder);
        this.fireEnabled = fireEnabled;
    }

    /**
     * Replaces the parent's hit: the entity or block hit is handled as usual, then one explosion
     * with this fireball's own power and fire setting, and the fireball is gone.
     */
    @Override
    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.ENTITY) {
            onHitEntity((EntityHitResult) result);
        } else if (result.getType() == HitResult.Type.BLOCK) {
            onHitBlock((BlockHitResult) result);
        }
        Level level = level();
        if (!level.isClientSide) {
            level.explode(this, getX(), getY(), getZ(), 1 + gunpowder, fireEnabled, Level.ExplosionInteraction.MOB);
            discard();
        }
    }
}
