// Stand-in for NeoForge's PlayerTickEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.event.tick;

public abstract class PlayerTickEvent {
}
