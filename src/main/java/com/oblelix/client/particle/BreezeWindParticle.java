package com.oblelix.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A puff of the breeze house's wind. It keeps the speed it was sent with (the wind direction times
 * the strength), passes through blocks, steps through the sprite set as it ages and fades out over
 * its last third.
 */
public class BreezeWindParticle extends TextureSheetParticle {
    private static final int BASE_LIFETIME = 12;
    private static final int EXTRA_LIFETIME = 8;
    /**
     * The wind barely slows down, so the puffs reach the end of the wind distance.
     */
    private static final float FRICTION = 0.96F;

    private final SpriteSet sprites;

    protected BreezeWindParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
                                 double zSpeed, SpriteSet sprites) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprites = sprites;
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
        this.friction = FRICTION;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.lifetime = BASE_LIFETIME + level.random.nextInt(EXTRA_LIFETIME);
        this.quadSize *= 1.5F + level.random.nextFloat();
        this.alpha = 0.8F;
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        if (!isAlive()) {
            return;
        }
        setSpriteFromAge(sprites);
        int fadeStart = lifetime * 2 / 3;
        if (age > fadeStart) {
            setAlpha(0.8F * (lifetime - age) / (float) Math.max(1, lifetime - fadeStart));
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /**
     * Registered with the particle's sprite set (assets/oblelix/particles/breeze_wind.json).
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new BreezeWindParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites);
        }
    }
}
