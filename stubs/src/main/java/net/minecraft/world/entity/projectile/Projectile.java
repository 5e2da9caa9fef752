// Stand-in for Minecraft's Projectile: moves by its motion each tick and reports what it hits.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        // Returns only the cached entity, so after loading from a tag the owner stays null;
        // Minecraft looks the stored UUID up in the level.
        return cachedOwner;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    protected float getInertia() {
        return 0.99F;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // The inaccuracy argument is ignored; Minecraft adds a random spread scaled by it.
        Vec3 motion = new Vec3(x, y, z).normalize().scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) (Math.atan2(motion.x, motion.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(motion.y, motion.horizontalDistance()) * 180.0 / Math.PI));
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float offset, float velocity, float inaccuracy) {
        float f = -(float) Math.sin(Math.toRadians(yRot)) * (float) Math.cos(Math.toRadians(xRot));
        float g = -(float) Math.sin(Math.toRadians(xRot + offset));
        float h = (float) Math.cos(Math.toRadians(yRot)) * (float) Math.cos(Math.toRadians(xRot));
        shoot(f, g, h, velocity, inaccuracy);
        // The shooter's vertical motion is never added; Minecraft adds it whenever the shooter is
        // not on the ground.
        setDeltaMovement(getDeltaMovement().add(shooter.getDeltaMovement().x, 0.0, shooter.getDeltaMovement().z));
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 start = position();
        Vec3 end = start.add(getDeltaMovement());
        if (!level().isClientSide()) {
            HitResult hit = level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
            EntityHitResult entityHit = findHitEntity(start, end);
            if (entityHit != null) hit = entityHit;
            if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        }
        if (isRemoved()) return;
        setPos(position().add(getDeltaMovement()));
        setDeltaMovement(getDeltaMovement().scale(getInertia()).add(0.0, -getDefaultGravity(), 0.0));
    }

    private EntityHitResult findHitEntity(Vec3 start, Vec3 end) {
        AABB sweep = getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0);
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : level().getEntities(this, sweep, this::canHitEntity)) {
            var point = entity.getBoundingBox().inflate(0.3).clip(start, end);
            if (point.isPresent() && start.distanceToSqr(point.get()) < bestDistance) {
                best = entity;
                bestDistance = start.distanceToSqr(point.get());
            }
        }
        return best == null ? null : new EntityHitResult(best);
    }

    protected boolean canHitEntity(Entity target) {
        return target.isAlive() && target != cachedOwner && !(target instanceof Projectile);
    }

    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) result);
        else if (result.getType() == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) result);
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
    }
}
