// Stand-in for NeoForge's IItemHandler: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.items;

public interface IItemHandler {
}
