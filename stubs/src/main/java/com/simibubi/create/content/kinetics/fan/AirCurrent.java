// Stand-in for Create's AirCurrent: the air stream of a source; rebuild reads the source's direction and reach, which are kept here.
package com.simibubi.create.content.kinetics.fan;

import net.minecraft.core.Direction;

public class AirCurrent {
    public final IAirCurrentSource source;
    public Direction direction;
    public float maxDistance;
    public boolean pushing;

    public AirCurrent(IAirCurrentSource source) {
        this.source = source;
    }

    public void rebuild() {
        direction = source.getAirFlowDirection();
        maxDistance = source.getMaxDistance();
        pushing = source.getSpeed() > 0;
    }

    public void findEntities() {
    }

    public void tick() {
    }
}
