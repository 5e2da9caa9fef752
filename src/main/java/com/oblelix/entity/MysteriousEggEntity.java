/*
 * Thrown egg projectile that deals 5 damage to any entity it hits and, on the server, has a
 * one-in-four chance to replace a capturable living target with that creature's spawn egg. Capture
 * needs a serializable, registered type that is neither an Ender Dragon nor a Wither and has a
 * spawn egg. The projectile discards itself on the server after any impact.
 */
package com.oblelix.entity;

import com.oblelix.registry.ModEntityTypes;
import com.oblelix.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class MysteriousEggEntity extends ThrowableItemProjectile {

    public MysteriousEggEntity(EntityType<? extends MysteriousEggEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Creates the projectile with the thrower as owner, who is later reported as the cause of the
     * damage.
     */
    public MysteriousEggEntity(Level level, LivingEntity owner) {
        super(ModEntityTypes.MYSTERIOUS_EGG.get(), owner, level);
    }

    @Override
    protected Item getDefaultItem() { return ModItems.MYSTERIOUS_EGG.get(); }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity target = result.getEntity();
        // Thrown damage names this egg as the direct source and the owner, which may be null, as
        // the cause.
        DamageSource source = this.damageSources().thrown(this, this.getOwner());
        target.hurt(source, 5.0F);
        // One in four hits turns a capturable creature into its spawn egg.
        if (!this.level().isClientSide && this.random.nextInt(4) == 0
            && target instanceof LivingEntity living && canCapture(living)) {
            // The egg item drops at the creature's position, and discard removes the creature
            // without a death, so no loot drops.
            ItemStack egg = createSpawnEgg(living.getType());
            if (!egg.isEmpty()) {
                living.spawnAtLocation(egg);
                living.discard();
            }
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // onHit runs for block and entity hits alike, so the egg vanishes after any impact.
        if (!this.level().isClientSide) this.discard();
    }

    private static boolean canCapture(LivingEntity entity) {
        EntityType<?> type = entity.getType();
        // Bosses are never captured.
        return !(entity instanceof EnderDragon) && !(entity instanceof WitherBoss)
            && type.canSerialize()
            && SpawnEggItem.byId(type) != null
            && BuiltInRegistries.ENTITY_TYPE.getKey(type) != null;
    }

    /**
     * Returns an empty stack when the type has no spawn egg, which the caller checks before
     * removing the creature.
     */
    private static ItemStack createSpawnEgg(EntityType<?> type) {
        SpawnEggItem egg = SpawnEggItem.byId(type);
        return egg == null ? ItemStack.EMPTY : new ItemStack(egg);
    }
}
