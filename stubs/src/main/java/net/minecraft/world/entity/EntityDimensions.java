// Stand-in for Minecraft's EntityDimensions: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, float eyeHeight) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F);
    }

    public EntityDimensions scale(float widthFactor, float heightFactor) {
        return new EntityDimensions(width * widthFactor, height * heightFactor, eyeHeight * heightFactor);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight);
    }
}
