// Stand-in for NeoForge's ArrowLooseEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.event.entity.player;

public class ArrowLooseEvent {
}
