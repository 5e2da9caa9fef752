// Stand-in for Minecraft's ProjectileWeaponItem: a weapon with the ammunition it accepts.
package net.minecraft.world.item;

import java.util.function.Predicate;

public abstract class ProjectileWeaponItem extends Item {
    /**
     * Tests three fixed items, whereas Minecraft tests the arrows item tag, which data packs can
     * extend.
     */
    public static final Predicate<ItemStack> ARROW_ONLY = s -> s.is(Items.ARROW) || s.is(Items.SPECTRAL_ARROW) || s.is(Items.TIPPED_ARROW);
    public static final Predicate<ItemStack> ARROW_OR_FIREWORK = ARROW_ONLY.or(s -> s.is(Items.FIREWORK_ROCKET));

    protected ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    public static ItemStack getHeldProjectile(net.minecraft.world.entity.LivingEntity shooter, Predicate<ItemStack> isAmmo) {
        if (isAmmo.test(shooter.getOffhandItem())) return shooter.getOffhandItem();
        return isAmmo.test(shooter.getMainHandItem()) ? shooter.getMainHandItem() : ItemStack.EMPTY;
    }

    public Predicate<ItemStack> getSupportedHeldProjectiles() { return getAllSupportedProjectiles(); }

    public abstract Predicate<ItemStack> getAllSupportedProjectiles();

    @Override
    public int getEnchantmentValue() { return 1; }
}
