// Stand-in for NeoForge's IFluidHandler: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.fluids.capability;

public interface IFluidHandler {
}
