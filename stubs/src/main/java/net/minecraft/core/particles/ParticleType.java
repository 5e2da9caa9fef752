// Stand-in for Minecraft's ParticleType: only the members the mod calls, written from its callers.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
