// Stand-in for NeoForge's IModBusEvent: marker for events posted on the mod bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
