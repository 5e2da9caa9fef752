// Stand-in for Minecraft's DamageType: a kind of damage with its message id and hurt effects.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion, DamageEffects effects) {
    public DamageType(String msgId, float exhaustion) {
        this(msgId, exhaustion, DamageEffects.HURT);
    }
}
