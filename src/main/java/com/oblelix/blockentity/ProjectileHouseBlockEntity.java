/*
 * Base class for redstone-fired shooter houses. tick fires only on a rising edge of the neighbour
 * signal while a villager is housed. shoot works out a horizontal launch point in front of the
 * block and hands off to the subclass for the projectile and its sound. Shared helpers build
 * straight-flying arrows and fireballs. The last-seen signal is saved under "WasPowered", so a
 * house that is reloaded while powered does not fire again.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class ProjectileHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int SLOT_COUNT = 1;

    protected boolean wasPowered;

    /**
     * Uses the default slot count; subclasses that need more slots use the second constructor.
     */
    protected ProjectileHouseBlockEntity(BlockEntityType<?> type, MachineHouseType houseType, BlockPos pos, BlockState state) {
        super(type, houseType, pos, state, SLOT_COUNT);
    }

    protected ProjectileHouseBlockEntity(BlockEntityType<?> type, MachineHouseType houseType, BlockPos pos, BlockState state, int slotCount) {
        super(type, houseType, pos, state, slotCount);
    }

    public static <T extends ProjectileHouseBlockEntity> void tick(Level level, BlockPos pos, BlockState state, T blockEntity) {
        if (!blockEntity.hasVillager()) {
            // The signal is tracked even without a villager, so putting a villager into a house
            // that is already powered does not fire until the signal drops and rises again.
            blockEntity.wasPowered = level.hasNeighborSignal(pos);
            return;
        }

        // Fire once on the rising edge of the redstone signal.
        boolean powered = level.hasNeighborSignal(pos);
        if (powered && !blockEntity.wasPowered) {
            blockEntity.shoot(level, pos, state);
        }
        blockEntity.wasPowered = powered;
    }

    protected void shoot(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(MachineHouseBlock.FACING);
        // Only the horizontal steps of the facing are used, so the projectile always travels
        // level.
        Vec3 direction = new Vec3(facing.getStepX(), 0.0, facing.getStepZ());
        // The launch point is 0.72 blocks from the centre, which is 0.22 past the front face, and
        // is raised by getProjectileYOffset (0.12 unless overridden).
        Vec3 origin = Vec3.atCenterOf(pos).add(direction.scale(0.72)).add(0.0, getProjectileYOffset(), 0.0);
        shootProjectile(level, origin, direction);
        level.playSound(null, pos, shootSound(), SoundSource.BLOCKS, shootVolume(), shootPitch());
    }

    protected abstract void shootProjectile(Level level, Vec3 origin, Vec3 direction);

    protected abstract SoundEvent shootSound();

    protected double getProjectileYOffset() {
        return 0.12;
    }

    protected float shootVolume() {
        return 1.0F;
    }

    protected float shootPitch() {
        return 1.0F;
    }

    protected Arrow createStraightArrow(Level level, Vec3 origin, Vec3 direction, ItemStack weapon) {
        // An empty stack is passed as a null firing weapon instead.
        ItemStack firingWeapon = weapon.isEmpty() ? null : weapon;
        Arrow arrow = new Arrow(level, origin.x, origin.y, origin.z, new ItemStack(Items.ARROW), firingWeapon);
        // The arrow leaves at 2.8 blocks per tick. It cannot be picked up, is never critical and
        // has a fixed base damage of 2.0, which subclasses may raise afterward.
        arrow.setDeltaMovement(direction.normalize().scale(2.8));
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        arrow.setCritArrow(false);
        arrow.setBaseDamage(2.0);
        return arrow;
    }

    protected LargeFireball createStraightFireball(Level level, Vec3 origin, Vec3 direction) {
        Vec3 normalized = direction.normalize();
        LargeFireball fireball = new LargeFireball(EntityType.FIREBALL, level);
        fireball.moveTo(origin.x, origin.y, origin.z, facingYaw(direction), 0.0F);
        // The fireball starts at 0.95 blocks per tick along the direction and accelerates by 0.1.
        fireball.accelerationPower = 0.1;
        fireball.setDeltaMovement(normalized.scale(0.95));
        return fireball;
    }

    /**
     * Converts the direction to a yaw in degrees: south (0,0,1) gives atan2(1,0)=90, minus 90 is
     * 0; east (1,0,0) gives 0 minus 90, which is -90.
     */
    private static float facingYaw(Vec3 direction) {
        return (float) (Math.atan2(direction.z, direction.x) * (180.0 / Math.PI)) - 90.0F;
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putBoolean("WasPowered", wasPowered);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        wasPowered = tag.getBoolean("WasPowered");
    }
}
