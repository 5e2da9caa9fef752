// Stand-in for Minecraft's PathNavigation: steers the mob's move control straight at its destination; no path finding.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public void stop() {
        target = null;
    }

    public void tick() {
        if (target == null) return;
        if (mob.position().distanceToSqr(target) < 0.25) target = null;
        else mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
    }
}
