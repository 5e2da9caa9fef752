// Stand-in for NeoForge's AddReloadListenerEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.event;

public class AddReloadListenerEvent {
}
