// Stand-in for NeoForge's IClientItemExtensions: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientItemExtensions {
}
