// Stand-in for Minecraft's CatVariant: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record CatVariant(ResourceLocation texture) {
    public static final ResourceKey<CatVariant> TABBY = register("tabby");
    public static final ResourceKey<CatVariant> BLACK = register("black");
    public static final ResourceKey<CatVariant> RED = register("red");
    public static final ResourceKey<CatVariant> SIAMESE = register("siamese");
    public static final ResourceKey<CatVariant> BRITISH_SHORTHAIR = register("british_shorthair");
    public static final ResourceKey<CatVariant> CALICO = register("calico");
    public static final ResourceKey<CatVariant> PERSIAN = register("persian");
    public static final ResourceKey<CatVariant> RAGDOLL = register("ragdoll");
    public static final ResourceKey<CatVariant> WHITE = register("white");
    public static final ResourceKey<CatVariant> JELLIE = register("jellie");
    public static final ResourceKey<CatVariant> ALL_BLACK = register("all_black");

    /**
     * Registers as soon as this class loads, not in a registry bootstrap as in Minecraft.
     */
    private static ResourceKey<CatVariant> register(String name) {
        ResourceKey<CatVariant> key = ResourceKey.create(Registries.CAT_VARIANT, ResourceLocation.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.CAT_VARIANT, key, new CatVariant(ResourceLocation.withDefaultNamespace("textures/entity/cat/" + name + ".png")));
        return key;
    }
}
