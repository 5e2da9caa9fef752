// Stand-in for NeoForge's IItemHandlerModifiable: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.items;

public interface IItemHandlerModifiable {
}
