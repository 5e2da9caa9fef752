// Stand-in for NeoForge's FluidTank: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.fluids.capability.templates;

public class FluidTank {
}
