// Stand-in for Minecraft's Explosion: the record of a blast the level was asked for (it changes nothing by itself).
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Vec3 center;
    private final float radius;

    public Explosion(Vec3 center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    public Vec3 center() { return center; }

    public float radius() { return radius; }
}
