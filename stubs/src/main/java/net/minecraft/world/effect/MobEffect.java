// Stand-in for Minecraft's MobEffect: a status effect type with its colour.
package net.minecraft.world.effect;

public class MobEffect {
    private final int color;
    private final boolean beneficial;

    public MobEffect(boolean beneficial, int color) {
        this.beneficial = beneficial;
        this.color = color;
    }

    public int getColor() { return color; }
}
