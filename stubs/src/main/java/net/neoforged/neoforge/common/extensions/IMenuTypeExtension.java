// Stand-in for NeoForge's IMenuTypeExtension: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.common.extensions;

public interface IMenuTypeExtension<T> {
}
