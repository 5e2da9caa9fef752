// Stand-in for Minecraft's BreakingItemParticle: only the members the mod calls, written from its callers.
package net.minecraft.client.particle;

public class BreakingItemParticle {
}
