// Stand-in for Minecraft's DamageEffects: the sound a kind of damage makes.
package net.minecraft.world.damagesource;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Unlike Minecraft's, these constants carry no serialized name and no codec.
 */
public enum DamageEffects {
    HURT(SoundEvents.PLAYER_HURT),
    THORNS(SoundEvents.THORNS_HIT),
    DROWNING(SoundEvents.PLAYER_HURT_DROWN),
    BURNING(SoundEvents.PLAYER_HURT_ON_FIRE),
    POKING(SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH),
    FREEZING(SoundEvents.PLAYER_HURT_FREEZE);

    private final SoundEvent sound;

    DamageEffects(SoundEvent sound) {
        this.sound = sound;
    }

    public SoundEvent sound() {
        return sound;
    }
}
