// Stand-in for Minecraft's DamageSource: only the members the mod calls, written from its callers.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity causingEntity;

    public DamageSource(DamageType type, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public DamageType type() { return type; }
    public Entity getEntity() { return causingEntity; }
}
