// Stand-in for NeoForge's EntityJoinLevelEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
