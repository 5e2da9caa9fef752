// Stand-in for NeoForge's IClientFluidTypeExtensions: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientFluidTypeExtensions {
}
