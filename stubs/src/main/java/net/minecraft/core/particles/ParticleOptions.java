// Stand-in for Minecraft's ParticleOptions: one particle to spawn, with its type and data.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
