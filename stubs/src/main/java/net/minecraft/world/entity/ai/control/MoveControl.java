// Stand-in for Minecraft's MoveControl: steps the mob straight toward its wanted position.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    private Vec3 wanted;
    private double speedModifier;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wanted = new Vec3(x, y, z);
        this.speedModifier = speed;
    }

    public void tick() {
        if (wanted == null) return;
        Vec3 offset = wanted.subtract(mob.position());
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // Moves by setPos through blocks; Minecraft turns the mob and sets walking speed.
        mob.setPos(offset.length() <= step ? wanted : mob.position().add(offset.normalize().scale(step)));
        wanted = null;
    }
}
