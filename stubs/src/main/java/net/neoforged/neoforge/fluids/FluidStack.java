// Stand-in for NeoForge's FluidStack: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.fluids;

public class FluidStack {
}
