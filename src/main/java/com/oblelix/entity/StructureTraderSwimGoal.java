/*
 * Steers an ocean-monument wandering trader through water while it is not trading, holding only
 * the MOVE control flag. Each tick either forces a dive until a solid block lies below, or pushes
 * the trader toward a random water target that is re-picked every 40 to 100 ticks or on arrival.
 * Targets need three fluid blocks above them, and the trader is pulled down whenever its own spot
 * lacks that depth, keeping it away from the surface.
 */
package com.oblelix.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.phys.Vec3;

public final class StructureTraderSwimGoal extends Goal {

    private final WanderingTrader trader;
    /**
     * Current swim target in world coordinates; null after stop.
     */
    private Vec3 target;
    /**
     * Ticks left before a new target is picked; chooseTarget resets it to 40–100.
     */
    private int chooseTargetCooldown;
    /**
     * True while the trader sinks toward a floor instead of swimming to its target.
     */
    private boolean divingToFloor;

    public StructureTraderSwimGoal(WanderingTrader trader) {
        this.trader = trader;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return StructureTraderVariant.fromTrader(trader) == StructureTraderVariant.OCEAN_MONUMENT
            && trader.isInWater() && !trader.isTrading();
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public void start() {
        this.chooseTargetCooldown = 0;
        // Starting in shallow water begins a dive even over a floor; the first tick then ends it.
        this.divingToFloor = !this.hasDeepWaterAbove(this.trader.blockPosition());
        this.chooseTarget();
    }

    @Override
    public void stop() {
        this.trader.setSwimming(false);
        this.target = null;
        this.divingToFloor = false;
    }

    @Override
    public void tick() {
        this.trader.setSwimming(true);
        BlockPos pos = this.trader.blockPosition();
        // Fewer than three water blocks overhead force a dive unless a solid block already lies
        // directly below. The dive ends only once a solid block lies directly below.
        if (!this.hasDeepWaterAbove(pos) && !this.hasFloorBelow(pos)) this.divingToFloor = true;
        if (this.divingToFloor && this.hasFloorBelow(pos)) {
            this.divingToFloor = false;
            // A zero cooldown makes this same tick pick a fresh target after landing.
            this.chooseTargetCooldown = 0;
        }
        if (this.divingToFloor) {
            Vec3 velocity = this.trader.getDeltaMovement();
            // Horizontal speed loses a quarter each tick and vertical speed is held at -0.13 or
            // faster downward; the return skips steering.
            this.trader.setDeltaMovement(velocity.x * 0.75, Math.min(velocity.y, -0.13), velocity.z * 0.75);
            return;
        }
        --this.chooseTargetCooldown;
        // Coming within the square root of 2, about 1.41 blocks, of the target counts as arrival.
        if (this.chooseTargetCooldown <= 0 || this.target == null || this.trader.position().distanceToSqr(this.target) < 2.0D) {
            this.chooseTarget();
        }
        if (this.target == null) return;

        Vec3 direction = this.target.subtract(this.trader.position());
        if (direction.lengthSqr() < 0.01D) return;
        // Adding 0.035 per tick while keeping 82% of the old velocity makes speed on a straight
        // path settle near 0.035 / 0.18 ≈ 0.19 blocks per tick.
        Vec3 impulse = direction.normalize().scale(0.035D);
        Vec3 velocity = this.trader.getDeltaMovement().scale(0.82D).add(impulse);
        if (!this.hasDeepWaterAbove(pos)) velocity = velocity.add(0.0D, -0.10D, 0.0D);
        // Bumping into a wall adds lift so the trader can rise over it.
        if (this.trader.horizontalCollision) velocity = velocity.add(0.0D, 0.08D, 0.0D);
        this.trader.setDeltaMovement(velocity);
        // atan2 measures from +X; subtracting 90 gives Minecraft yaw, where 0 faces +Z, and the
        // turn is limited to 10 degrees per tick.
        float targetYaw = (float) (Mth.atan2(direction.z, direction.x) * (180.0D / Math.PI)) - 90.0F;
        this.trader.setYRot(Mth.approachDegrees(this.trader.getYRot(), targetYaw, 10.0F));
    }

    private void chooseTarget() {
        this.chooseTargetCooldown = 40 + this.trader.getRandom().nextInt(61);
        BlockPos origin = this.trader.blockPosition();
        // Up to 16 random tries within 8 blocks horizontally and 4 vertically; a candidate needs
        // fluid, deep water above and no collision shape.
        for (int attempt = 0; attempt < 16; attempt++) {
            BlockPos candidate = origin.offset(
                this.trader.getRandom().nextInt(17) - 8,
                this.trader.getRandom().nextInt(9) - 4,
                this.trader.getRandom().nextInt(17) - 8);
            if (!this.trader.level().getFluidState(candidate).isEmpty()
                && this.hasDeepWaterAbove(candidate)
                && this.trader.level().getBlockState(candidate).getCollisionShape(this.trader.level(), candidate).isEmpty()) {
                this.target = Vec3.atCenterOf(candidate);
                return;
            }
        }
        // If every try fails, the trader aims one block below its current position.
        this.target = this.trader.position().add(0.0D, -1.0D, 0.0D);
    }

    private boolean hasDeepWaterAbove(BlockPos pos) {
        // Any fluid counts, not only water, in each of the three blocks above pos.
        return !this.trader.level().getFluidState(pos.above()).isEmpty()
            && !this.trader.level().getFluidState(pos.above(2)).isEmpty()
            && !this.trader.level().getFluidState(pos.above(3)).isEmpty();
    }

    private boolean hasFloorBelow(BlockPos pos) {
        BlockPos below = pos.below();
        return !this.trader.level().getBlockState(below).getCollisionShape(this.trader.level(), below).isEmpty();
    }
}
