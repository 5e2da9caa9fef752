// Stand-in for Create's IAirCurrentSource: what an air current blows from.
package com.simibubi.create.content.kinetics.fan;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public interface IAirCurrentSource {
    AirCurrent getAirCurrent();

    Level getAirCurrentWorld();

    BlockPos getAirCurrentPos();

    float getSpeed();

    Direction getAirflowOriginSide();

    Direction getAirFlowDirection();

    float getMaxDistance();

    boolean isSourceRemoved();
}
