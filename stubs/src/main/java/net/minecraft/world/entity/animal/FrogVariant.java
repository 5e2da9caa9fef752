// Stand-in for Minecraft's FrogVariant: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record FrogVariant(ResourceLocation texture) {
    public static final ResourceKey<FrogVariant> TEMPERATE = register("temperate");
    public static final ResourceKey<FrogVariant> WARM = register("warm");
    public static final ResourceKey<FrogVariant> COLD = register("cold");

    /**
     * Registers each variant when this class is first initialised, unlike Minecraft, which
     * registers these variants in a bootstrap step.
     */
    private static ResourceKey<FrogVariant> register(String name) {
        ResourceKey<FrogVariant> key = ResourceKey.create(Registries.FROG_VARIANT, ResourceLocation.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.FROG_VARIANT, key, new FrogVariant(ResourceLocation.withDefaultNamespace("textures/entity/frog/" + name + "_frog.png")));
        return key;
    }
}
