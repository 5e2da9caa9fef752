// Stand-in for Minecraft's Explosion: the record of a blast the level was asked for (it changes nothing by itself).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only what the constructor is given, while Minecraft's Explosion also works out the blocks
 * and entities it hits.
 */
public class Explosion {
    @Nullable
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;
    private final Level.ExplosionInteraction interaction;

    public Explosion(@Nullable Entity source, Vec3 center, float radius, boolean fire, Level.ExplosionInteraction interaction) {
        this.source = source;
        this.center = center;
        this.radius = radius;
        this.fire = fire;
        this.interaction = interaction;
    }

    @Nullable
    public Entity getDirectSourceEntity() { return source; }

    public Vec3 center() { return center; }

    public float radius() { return radius; }

    public boolean fire() { return fire; }

    public Level.ExplosionInteraction interaction() { return interaction; }
}
