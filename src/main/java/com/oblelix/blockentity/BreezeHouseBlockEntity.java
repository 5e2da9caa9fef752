/*
 * Blows a horizontal wind out of the front of the house on server ticks, changing the sideways
 * velocity of every living, non-spectator entity in a one-block-high strip of air in front of it.
 * Wind runs only while the house has a villager, the mode is not stop and the block has no
 * redstone signal. The strip's length comes from the configured distance, cut short by the first
 * full collision block. The menu reads and writes mode, strength and distance through the
 * `ContainerData`; `clickButton` and the setters change them directly. Values are saved to the tag
 * and clamped again on load.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class BreezeHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int SLOT_COUNT = 1;
    public static final int DATA_COUNT = 3;

    public static final int MODE_TAILWIND = 0;
    public static final int MODE_HEADWIND = 1;
    public static final int MODE_STOP = 2;

    public static final int MIN_STRENGTH = 1;
    public static final int MAX_STRENGTH = 10;
    public static final int MIN_DISTANCE = 1;
    public static final int MAX_DISTANCE = 10;

    public static final int MODE_BUTTON = 0;
    public static final int STRENGTH_DOWN_BUTTON = 1;
    public static final int STRENGTH_UP_BUTTON = 2;

    /**
     * Holds one of the three `MODE_*` constants; `strength` and `distance` stay inside their
     * `MIN_*`/`MAX_*` ranges because every writer clamps them.
     */
    private int windMode;
    private int strength;
    private int distance;

    /**
     * Slot 0 is the mode, 1 the strength, 2 the distance. Writes wrap the mode with `floorMod`
     * (for example -1 becomes 2, stop) and clamp the others (strength 15 becomes 10). Any other
     * index reads as 0, and writes to it are ignored.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            if (index == 0) {
                return windMode;
            }
            if (index == 1) {
                return strength;
            }
            if (index == 2) {
                return distance;
            }
            return 0;
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) {
                windMode = Math.floorMod(value, 3);
            } else if (index == 1) {
                strength = Math.max(MIN_STRENGTH, Math.min(MAX_STRENGTH, value));
            } else if (index == 2) {
                distance = Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, value));
            }
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public BreezeHouseBlockEntity(BlockPos blockPos, BlockState state) {
        super(ModBlockEntities.BREEZE_HOUSE.get(), MachineHouseType.BREEZE, blockPos, state, SLOT_COUNT);
        // These defaults match the fallbacks used in `loadMachineData` when a tag lacks a value.
        this.windMode = MODE_TAILWIND;
        this.strength = 4;
        this.distance = 5;
    }

    public ContainerData getData() {
        return data;
    }

    public int getStrength() {
        return strength;
    }

    public int getWindMode() {
        return windMode;
    }

    public int getDistance() {
        return distance;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BreezeHouseBlockEntity house) {
        // A redstone-powered house produces no wind, and neither does one without a villager.
        if (level.isClientSide || !house.hasVillager() || house.windMode == MODE_STOP || level.hasNeighborSignal(pos)) {
            return;
        }
        OptionalCreateIntegration.tickBreezeAir(house);

        // Falls back to south when the block state has no `FACING` property.
        Direction facing = state.hasProperty(MachineHouseBlock.FACING)
                ? state.getValue(MachineHouseBlock.FACING)
                : Direction.SOUTH;
        // Example: distance 5 with a full block three steps ahead gives 2. A full block directly
        // in front gives 0, and the tick ends before pushing anything or spawning particles.
        int windDistance = house.getUnblockedDistance(level, pos, facing, house.distance);
        if (windDistance <= 0) {
            return;
        }

        // Example: a house at x=0 facing east with `windDistance` 3 gives a box from x=1 to x=4.
        // The box is one block wide on z and one block tall at the house's own y.
        BlockPos firstAir = pos.relative(facing);
        BlockPos lastAir = pos.relative(facing, windDistance);
        AABB zone = new AABB(
                Math.min(firstAir.getX(), lastAir.getX()),
                pos.getY(),
                Math.min(firstAir.getZ(), lastAir.getZ()),
                Math.max(firstAir.getX(), lastAir.getX()) + 1.0D,
                pos.getY() + 1.0D,
                Math.max(firstAir.getZ(), lastAir.getZ()) + 1.0D
        );

        // Example: strength 4 gives 0.035 + 0.056 = 0.091 per tick. Strength 1 gives 0.049, and
        // strength 10 gives 0.175. Headwind flips the sign so entities are pushed back toward the
        // house.
        double force = 0.035D + house.strength * 0.014D;
        if (house.windMode == MODE_HEADWIND) {
            force = -force;
        }

        Vec3 pushDirection = Vec3.atLowerCornerOf(facing.getNormal()).scale(force);
        for (Entity entity : level.getEntities((Entity) null, zone, e -> e.isAlive() && !e.isSpectator())) {
            // Only x and z are changed and the vertical motion is kept, so the wind never lifts or
            // drops entities.
            Vec3 movement = entity.getDeltaMovement();
            entity.setDeltaMovement(
                    movement.x + pushDirection.x,
                    movement.y,
                    movement.z + pushDirection.z
            );
            // `hurtMarked` makes the server send the new velocity to a player's client, which
            // otherwise moves the player itself.
            entity.hasImpulse = true;
            if (entity instanceof Player player) {
                player.hurtMarked = true;
            }
            if (entity instanceof ItemEntity) {
                // Dropped items get gravity back so they fall while being blown along.
                itemWakeUp(entity);
            }
        }
        if (level instanceof ServerLevel serverLevel) {
            house.spawnWindParticles(serverLevel, firstAir, facing, windDistance);
        }
    }

    /**
     * Walks outward one block at a time and returns the count of clear blocks before the first
     * full collision shape. Partial shapes such as slabs do not stop the wind.
     */
    private int getUnblockedDistance(Level level, BlockPos machinePos, Direction facing, int maxDistance) {
        for (int step = 1; step <= maxDistance; step++) {
            BlockPos checkPos = machinePos.relative(facing, step);
            BlockState blocker = level.getBlockState(checkPos);
            if (Block.isShapeFullBlock(blocker.getCollisionShape(level, checkPos))) {
                return step - 1;
            }
        }
        return maxDistance;
    }

    private static void itemWakeUp(Entity entity) {
        entity.setNoGravity(false);
    }

    private void spawnWindParticles(ServerLevel level, BlockPos firstAir, Direction facing, int windDistance) {
        // Particles spawn only on game ticks divisible by 6, to limit packet traffic.
        if ((level.getGameTime() % 6L) != 0L) {
            return;
        }
        Vec3 axis = Vec3.atLowerCornerOf(facing.getNormal());
        boolean opposing = windMode == MODE_HEADWIND;
        double speed = 0.045D + strength * 0.006D;
        // Each of the two particles takes a random point inside its own half of the strip, so they
        // spread along its length. The strip length is `windDistance - 1`, but never less than
        // 0.05.
        for (int i = 0; i < 2; i++) {
            double span = Math.max(0.05D, windDistance - 1.0D);
            double slot = (i + level.random.nextDouble()) / 2.0D;
            double offset = slot * span;
            if (opposing) {
                // Headwind particles travel back towards the house, so keep them away from its front face.
                offset = Math.max(1.15D + speed * 8.0D, offset);
            }
            // Example: headwind at strength 4 gives a speed of 0.069, so the offset is at least
            // 1.702. With `windDistance` 1 that is past the strip, so no particle is spawned.
            if (offset >= windDistance) {
                continue;
            }
            // Random jitter of up to ±0.325 blocks, applied only on the axis perpendicular to the
            // wind.
            double side = (level.random.nextDouble() - 0.5D) * 0.65D;
            double x = firstAir.getX() + 0.5D + axis.x * offset + (facing.getAxis() == Direction.Axis.Z ? side : 0.0D);
            double z = firstAir.getZ() + 0.5D + axis.z * offset + (facing.getAxis() == Direction.Axis.X ? side : 0.0D);
            double y = firstAir.getY() + 0.15D + level.random.nextDouble() * 0.55D;
            double travel = opposing ? -1.0D : 1.0D;
            // With a count of 0, the three offset arguments act as the particle's motion direction
            // and the final argument as its speed.
            level.sendParticles(ModParticles.BREEZE_WIND.get(), x, y, z, 0,
                    axis.x * travel, 0.0D, axis.z * travel, speed);
        }
    }

    public void clickButton(int buttonId) {
        if (buttonId == MODE_BUTTON) {
            // Cycles tailwind → headwind → stop → tailwind.
            windMode = (windMode + 1) % 3;
        } else if (buttonId == STRENGTH_DOWN_BUTTON) {
            strength = Math.max(MIN_STRENGTH, strength - 1);
        } else if (buttonId == STRENGTH_UP_BUTTON) {
            strength = Math.min(MAX_STRENGTH, strength + 1);
        } else {
            // Unknown button ids return early so nothing is marked changed.
            return;
        }
        setChanged();
    }

    public void setStrength(int newStrength) {
        strength = Math.max(MIN_STRENGTH, Math.min(MAX_STRENGTH, newStrength));
        setChanged();
    }

    public void setDistance(int newDistance) {
        distance = Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, newDistance));
        setChanged();
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("WindMode", windMode);
        tag.putInt("Strength", strength);
        tag.putInt("WindDistance", distance);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // A missing `WindMode` reads as 0 (tailwind). Missing strength and distance fall back to 4
        // and 5, and any stored value is clamped into range.
        windMode = Math.floorMod(tag.getInt("WindMode"), 3);
        strength = Math.max(MIN_STRENGTH, Math.min(MAX_STRENGTH,
                tag.contains("Strength") ? tag.getInt("Strength") : 4));
        distance = Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE,
                tag.contains("WindDistance") ? tag.getInt("WindDistance") : 5));
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.breeze(containerId, inventory, this, worldPosition);
    }
}
