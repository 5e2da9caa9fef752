// Stand-in for NeoForge's IClientFluidTypeExtensions: a fluid type's client textures and tint; vanilla water and lava carry NeoForge's own.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    /**
     * Picks by fluid, not by fluid type as NeoForge does, so a mod fluid that is not a
     * BaseFlowingFluid gets DEFAULT; NeoForge's biome-tinted water overload is absent.
     */
    static IClientFluidTypeExtensions of(Fluid fluid) {
        if (fluid instanceof BaseFlowingFluid flowing) {
            return RegisterClientExtensionsEvent.FLUID_TYPES.getOrDefault(flowing.getFluidType(), DEFAULT);
        }
        if (fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER) return Vanilla.WATER;
        if (fluid == Fluids.LAVA || fluid == Fluids.FLOWING_LAVA) return Vanilla.LAVA;
        return DEFAULT;
    }

    default ResourceLocation getStillTexture() {
        return null;
    }

    default ResourceLocation getFlowingTexture() {
        return null;
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    final class Vanilla {
        static final IClientFluidTypeExtensions WATER = textures("water", 0xFF3F76E4);
        static final IClientFluidTypeExtensions LAVA = textures("lava", 0xFFFFFFFF);

        private Vanilla() {
        }

        private static IClientFluidTypeExtensions textures(String name, int tint) {
            return new IClientFluidTypeExtensions() {
                @Override
                public ResourceLocation getStillTexture() {
                    return ResourceLocation.withDefaultNamespace("block/" + name + "_still");
                }

                @Override
                public ResourceLocation getFlowingTexture() {
                    return ResourceLocation.withDefaultNamespace("block/" + name + "_flow");
                }

                @Override
                public int getTintColor() {
                    return tint;
                }
            };
        }
    }
}
