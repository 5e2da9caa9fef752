// Stand-in for Minecraft's BuiltinStructures: only the members the mod calls, written from its callers.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BuiltinStructures {
    public static final ResourceKey<Structure> MINESHAFT = key("mineshaft");
    public static final ResourceKey<Structure> MINESHAFT_MESA = key("mineshaft_mesa");
    public static final ResourceKey<Structure> OCEAN_MONUMENT = key("monument");
    public static final ResourceKey<Structure> END_CITY = key("end_city");
    public static final ResourceKey<Structure> ANCIENT_CITY = key("ancient_city");
    public static final ResourceKey<Structure> TRIAL_CHAMBERS = key("trial_chambers");

    private static ResourceKey<Structure> key(String id) {
        return ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(id));
    }
}
