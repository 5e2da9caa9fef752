// Stand-in for NeoForge's BaseFlowingFluid: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.fluids;

public abstract class BaseFlowingFluid {
}
