/*
 * Registers client particle providers: a sprite-set provider for the breeze wind particle, and a
 * replacement for the vanilla item particle factory. Item particles made from a registered compact
 * box are rebuilt with the box's stored item, so they show the contents rather than the box. All
 * other item particles go through an unchanged vanilla provider.
 */
package com.oblelix.client;

import com.oblelix.client.particle.BreezeWindParticle;
import com.oblelix.item.CompactBoxItem;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModParticles;

import net.minecraft.client.particle.BreakingItemParticle;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

@EventBusSubscriber(modid = "oblelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CompactBoxParticleEvents {
    private CompactBoxParticleEvents() {
    }

    @SubscribeEvent
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.BREEZE_WIND.get(), BreezeWindParticle.Provider::new);

        // One vanilla provider instance is shared by both branches of the lambda below.
        BreakingItemParticle.Provider fallback = new BreakingItemParticle.Provider();
        event.registerSpecial(ParticleTypes.ITEM, (particleType, level, x, y, z, xd, yd, zd) -> {
            // The ITEM particle type carries an ItemParticleOption, so this cast matches what is
            // passed for that type.
            ItemParticleOption particle = (ItemParticleOption) particleType;
            ItemStack stack = particle.getItem();
            // Unregistered boxes and all other items fall through to the plain vanilla particle
            // below.
            if (stack.is(ModItems.COMPACT_BOX.get()) && CompactBoxItem.isRegistered(stack)) {
                return fallback.createParticle(new ItemParticleOption(
                        ParticleTypes.ITEM, CompactBoxItem.getStoredItem(stack)),
                        level, x, y, z, xd, yd, zd);
            }
            return fallback.createParticle(particle, level, x, y, z, xd, yd, zd);
        });
    }
}
