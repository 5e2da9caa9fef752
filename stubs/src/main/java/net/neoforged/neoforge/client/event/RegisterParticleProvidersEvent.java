// Stand-in for NeoForge's RegisterParticleProvidersEvent: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.client.event;

public class RegisterParticleProvidersEvent {
}
