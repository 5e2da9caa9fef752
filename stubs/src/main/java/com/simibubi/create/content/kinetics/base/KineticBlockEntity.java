// Stand-in for Create's KineticBlockEntity: a block entity holding its rotation speed, speed source and kinetic network id.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class KineticBlockEntity extends BlockEntity {
    protected float speed;
    protected BlockPos source;
    protected Long network;
    private boolean attached;

    protected KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Speed as seen from the given face: faces on the negative side of an axis see the opposite sign. */
    public static float convertToDirection(float axisSpeed, Direction direction) {
        return direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? axisSpeed : -axisSpeed;
    }

    public float getTheoreticalSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean hasSource() {
        return source != null;
    }

    public void removeSource() {
        source = null;
    }

    public void setNetwork(Long network) {
        this.network = network;
    }

    public void attachKinetics() {
        attached = true;
    }

    public void detachKinetics() {
        attached = false;
    }

    public void onSpeedChanged(float previousSpeed) {
    }

    public void sendData() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}
