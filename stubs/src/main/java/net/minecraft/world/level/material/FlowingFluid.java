// Stand-in for Minecraft's FlowingFluid: only the members the mod calls, written from its callers.
package net.minecraft.world.level.material;

public abstract class FlowingFluid {
}
