// Stand-in for Minecraft's FluidState: only the members the mod calls, written from its callers.
package net.minecraft.world.level.material;

public class FluidState {
}
