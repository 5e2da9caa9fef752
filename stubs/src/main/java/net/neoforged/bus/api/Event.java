// Stand-in for NeoForge's Event: only the members the mod calls, written from its callers.
package net.neoforged.bus.api;

public abstract class Event {
}
