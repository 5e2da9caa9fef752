// Stand-in for NeoForge's LivingChangeTargetEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.event.entity.living;

public class LivingChangeTargetEvent {
}
