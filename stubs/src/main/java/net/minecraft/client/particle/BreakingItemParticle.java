// Stand-in for Minecraft's BreakingItemParticle: only the members the mod calls, written from its callers.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ItemParticleOption;

public class BreakingItemParticle extends TextureSheetParticle {
    BreakingItemParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }

    public static class Provider implements ParticleProvider<ItemParticleOption> {
        @Override
        public Particle createParticle(ItemParticleOption type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            // The option's item is ignored in this stub, while the game builds the particle's
            // sprite from that item.
            return new BreakingItemParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);
        }
    }
}
