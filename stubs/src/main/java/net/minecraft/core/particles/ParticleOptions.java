// Stand-in for Minecraft's ParticleOptions: only the members the mod calls, written from its callers.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
