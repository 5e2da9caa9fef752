package com.oblelix.registry;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's particle types. Their client providers are bound in CompactBoxParticleEvents and their
 * sprites listed in assets/oblelix/particles/.
 */
public final class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "oblelix");

    /**
     * The gust the breeze house blows; not limited by the particle setting's override.
     */
    public static final Supplier<SimpleParticleType> BREEZE_WIND = PARTICLE_TYPES.register(
            "breeze_wind",
            () -> new SimpleParticleType(false)
    );

    private ModParticles() {
    }

    public static void register(IEventBus modEventBus) {
        PARTICLE_TYPES.register(modEventBus);
    }
}
