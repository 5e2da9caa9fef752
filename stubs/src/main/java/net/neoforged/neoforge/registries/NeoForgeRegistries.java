// Stand-in for NeoForge's NeoForgeRegistries: NeoForge's own registries, listed in the root registry next to the built-in ones.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;

public final class NeoForgeRegistries {
    public static final Registry<FluidType> FLUID_TYPES = new MappedRegistry<>(Keys.FLUID_TYPES);

    static {
        // The registry joins the root registry when this class first loads, not during NeoForge's
        // registry setup.
        Registry.register(BuiltInRegistries.REGISTRY, Keys.FLUID_TYPES.location(), FLUID_TYPES);
    }

    private NeoForgeRegistries() {
    }

    public static final class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_type"));
    }
}
