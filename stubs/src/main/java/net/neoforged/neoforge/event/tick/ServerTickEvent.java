// Stand-in for NeoForge's ServerTickEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.event.tick;

public abstract class ServerTickEvent {
}
