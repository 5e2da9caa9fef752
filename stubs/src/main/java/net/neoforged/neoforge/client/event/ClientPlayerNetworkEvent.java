// Stand-in for NeoForge's ClientPlayerNetworkEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.client.event;

public abstract class ClientPlayerNetworkEvent {
}
