// Stand-in for NeoForge's IModBusEvent: only the members the mod calls, written from its callers.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
