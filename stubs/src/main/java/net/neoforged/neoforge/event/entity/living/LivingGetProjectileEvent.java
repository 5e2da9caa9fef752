// Stand-in for NeoForge's LivingGetProjectileEvent: lets listeners supply the ammo a weapon uses.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class LivingGetProjectileEvent extends LivingEvent {
    private final ItemStack weapon;
    private ItemStack projectile;

    public LivingGetProjectileEvent(LivingEntity entity, ItemStack weapon, ItemStack projectile) {
        super(entity);
        this.weapon = weapon;
        this.projectile = projectile;
    }

    public ItemStack getProjectileWeaponItemStack() {
        return weapon;
    }

    public ItemStack getProjectileItemStack() {
        return projectile;
    }

    public void setProjectileItemStack(ItemStack projectile) {
        this.projectile = projectile;
    }
}
