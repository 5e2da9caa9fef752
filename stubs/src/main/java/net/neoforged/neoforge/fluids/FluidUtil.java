// Stand-in for NeoForge's FluidUtil: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.fluids;

public class FluidUtil {
}
