// Stand-in for NeoForge's LivingEntityUseItemEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.event.entity.living;

public abstract class LivingEntityUseItemEvent {
}
