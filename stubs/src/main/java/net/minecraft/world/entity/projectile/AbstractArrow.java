// Stand-in for Minecraft's AbstractArrow: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    public boolean inGround;
    public int shakeTime;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private ItemStack pickupItemStack;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItem.copy();
        setPos(x, y, z);
    }

    protected abstract ItemStack getDefaultPickupItem();

    public ItemStack getPickupItem() { return pickupItemStack.copy(); }
    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public void setCritArrow(boolean crit) { this.critArrow = crit; }

    @Override
    protected double getDefaultGravity() {
        return inGround ? 0.0 : 0.05;
    }

    @Override
    public void tick() {
        if (shakeTime > 0) shakeTime--;
        // A grounded arrow only counts ticks here; in Minecraft it despawns after 1200 ticks in
        // the ground and falls again if its block is removed.
        if (inGround) {
            tickCount++;
            return;
        }
        super.tick();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // critArrow is never read, so a critical arrow hits as hard as any other; Minecraft adds a
        // random bonus to critical hits.
        float damage = (float) Math.ceil(getDeltaMovement().length() * baseDamage);
        result.getEntity().hurt(damageSources().arrow(this, getOwner()), damage);
        if (!level().isClientSide()) discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        setPos(result.getLocation());
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        shakeTime = 7;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
        tag.putBoolean("inGround", inGround);
        tag.put("item", pickupItemStack.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        pickup = Pickup.values()[Math.floorMod(tag.getByte("pickup"), Pickup.values().length)];
        baseDamage = tag.contains("damage") ? tag.getDouble("damage") : 2.0;
        critArrow = tag.getBoolean("crit");
        inGround = tag.getBoolean("inGround");
        if (tag.contains("item")) pickupItemStack = ItemStack.parseOptional(registryAccess(), tag.getCompound("item"));
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
