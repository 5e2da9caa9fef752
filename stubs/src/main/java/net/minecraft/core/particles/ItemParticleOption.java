// Stand-in for Minecraft's ItemParticleOption: only the members the mod calls, written from its callers.
package net.minecraft.core.particles;

public class ItemParticleOption {
}
