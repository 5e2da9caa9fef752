// Stand-in for NeoForge's RegisterPayloadHandlersEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
