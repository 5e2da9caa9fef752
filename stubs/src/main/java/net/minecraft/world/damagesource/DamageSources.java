// Stand-in for Minecraft's DamageSources: makes the damage sources the mod asks a level for.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;

/**
 * Unlike Minecraft, thrown and arrow ignore the projectile and record only its thrower.
 */
public class DamageSources {
    private static final DamageType MOB_ATTACK = new DamageType("mob", 0.1F);
    private static final DamageType THROWN = new DamageType("thrown", 0.1F);
    private static final DamageType ARROW = new DamageType("arrow", 0.1F);

    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(MOB_ATTACK, mob); }
    public DamageSource thrown(Entity projectile, Entity thrower) { return new DamageSource(THROWN, thrower); }
    public DamageSource arrow(AbstractArrow arrow, Entity shooter) { return new DamageSource(ARROW, shooter); }
}
