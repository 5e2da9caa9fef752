// Stand-in for Minecraft's ParticleProvider: only the members the mod calls, written from its callers.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public interface ParticleProvider<T extends ParticleOptions> {
}
