// Stand-in for NeoForge's EntityEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.event.entity;

public abstract class EntityEvent {
}
