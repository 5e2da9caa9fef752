// Stand-in for NeoForge's PlayerInteractEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.event.entity.player;

public abstract class PlayerInteractEvent {
}
