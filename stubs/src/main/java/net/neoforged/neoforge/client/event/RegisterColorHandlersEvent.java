// Stand-in for NeoForge's RegisterColorHandlersEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.client.event;

public class RegisterColorHandlersEvent {
}
