// Stand-in for Minecraft's Mirror: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    /** The rotation that mirrors the given facing: a half turn across the mirrored axis. */
    public Rotation getRotation(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        if (this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X) {
            return Rotation.CLOCKWISE_180;
        }
        return Rotation.NONE;
    }

    public Direction mirror(Direction direction) {
        return getRotation(direction).rotate(direction);
    }
}
