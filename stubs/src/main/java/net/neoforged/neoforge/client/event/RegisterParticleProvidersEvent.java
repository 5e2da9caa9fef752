// Stand-in for NeoForge's RegisterParticleProvidersEvent: binds particle types to providers, kept in a static table for the client.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    public static final Map<ParticleType<?>, ParticleProvider<?>> PROVIDERS = new HashMap<>();
    public static final Map<ParticleType<?>, SpriteParticleRegistration<?>> SPRITE_PROVIDERS = new HashMap<>();

    public <T extends ParticleOptions> void registerSpecial(ParticleType<T> type, ParticleProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /**
     * Only stores the registration, whereas NeoForge hands it to the particle engine, which
     * creates the provider with its sprite set.
     */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        SPRITE_PROVIDERS.put(type, registration);
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
