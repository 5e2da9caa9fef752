// Stand-in for NeoForge's LivingGetProjectileEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.event.entity.living;

public class LivingGetProjectileEvent {
}
