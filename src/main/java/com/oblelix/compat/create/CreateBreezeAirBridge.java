/*
 * Gives each ticked breeze house one Source, stored in a weak map, that presents the house to
 * Create as an air current source and drives its AirCurrent. On every tick the source compares the
 * house's strength, wind mode, distance and flow direction with the last values it saw. On any
 * change it rebuilds immediately; otherwise it rebuilds and searches for entities on fixed
 * countdowns. The Source holds its house only through a WeakReference, so a map value never keeps
 * its own key reachable.
 */
package com.oblelix.compat.create;

import com.simibubi.create.content.kinetics.fan.AirCurrent;
import com.simibubi.create.content.kinetics.fan.IAirCurrentSource;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.BreezeHouseBlockEntity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Keeps a lightweight AirCurrent owner for each active Breeze house.
 */
public final class CreateBreezeAirBridge {

    private static final Map<BreezeHouseBlockEntity, Source> SOURCES = new WeakHashMap<>();

    private CreateBreezeAirBridge() {
    }

    public static void tick(BreezeHouseBlockEntity house) {
        SOURCES.computeIfAbsent(house, Source::new).tick();
    }

    private static final class Source implements IAirCurrentSource {
        final WeakReference<BreezeHouseBlockEntity> house;
        final AirCurrent current;
        /**
         * lastFacing starts as null, and the flow direction is never null, so the first refresh
         * always rebuilds.
         */
        int lastStrength = -1;
        int lastMode = -1;
        int lastDistance = -1;
        int entitySearchCooldown = 0;
        int rebuildCooldown = 0;
        Direction lastFacing;

        Source(BreezeHouseBlockEntity house) {
            this.house = new WeakReference<>(house);
            this.current = new AirCurrent(this);
            // Builds the current during construction, which sets rebuildCooldown to 20 and
            // entitySearchCooldown to 0.
            this.refresh();
        }

        void tick() {
            this.refresh();
            // Post-decrement compares before counting down. After a reset to 20, the checks run
            // against 20 down to 0, so a rebuild happens every 21st tick; entity searches likewise
            // happen every 6th tick.
            if (this.rebuildCooldown-- <= 0) {
                this.rebuildCooldown = 20;
                this.current.rebuild();
            }
            if (this.entitySearchCooldown-- <= 0) {
                this.entitySearchCooldown = 5;
                this.current.findEntities();
            }
            this.current.tick();
        }

        void refresh() {
            Direction flowDirection = this.getAirFlowDirection();
            if (this.lastStrength != this.house.get().getStrength()
                    || this.lastMode != this.house.get().getWindMode()
                    || this.lastDistance != this.house.get().getDistance()
                    || this.lastFacing != flowDirection) {
                this.lastStrength = this.house.get().getStrength();
                this.lastMode = this.house.get().getWindMode();
                this.lastDistance = this.house.get().getDistance();
                this.lastFacing = flowDirection;
                this.current.rebuild();
                // refresh runs at the start of tick, so zeroing the search countdown makes the
                // same tick search for entities against the rebuilt current.
                this.rebuildCooldown = 20;
                this.entitySearchCooldown = 0;
            }
        }

        @Override
        public AirCurrent getAirCurrent() {
            return this.current;
        }

        @Override
        public Level getAirCurrentWorld() {
            return this.house.get().getLevel();
        }

        @Override
        public BlockPos getAirCurrentPos() {
            return this.house.get().getBlockPos();
        }

        @Override
        public float getSpeed() {
            // Strength scales speed in steps of 16: strength 0 gives 16 and strength 2 gives 48.
            // Wind mode 1 makes it negative.
            float speed = 16.0F + this.house.get().getStrength() * 16.0F;
            return this.house.get().getWindMode() == 1 ? -speed : speed;
        }

        @Override
        public Direction getAirflowOriginSide() {
            // Falls back to SOUTH when the block state has no FACING property.
            return this.house.get().getBlockState().hasProperty(MachineHouseBlock.FACING)
                    ? this.house.get().getBlockState().getValue(MachineHouseBlock.FACING)
                    : Direction.SOUTH;
        }

        @Override
        public Direction getAirFlowDirection() {
            Direction facing = this.getAirflowOriginSide();
            // Wind mode 1 flips the flow to the opposite side; refresh compares against this
            // value, so a mode change triggers a rebuild.
            return this.house.get().getWindMode() == 1 ? facing.getOpposite() : facing;
        }

        @Override
        public float getMaxDistance() {
            return this.house.get().getDistance();
        }

        @Override
        public boolean isSourceRemoved() {
            // The source counts as removed once the house has been garbage-collected or its block
            // entity has been removed.
            BreezeHouseBlockEntity house = this.house.get();
            return house == null || house.isRemoved();
        }
    }
}
