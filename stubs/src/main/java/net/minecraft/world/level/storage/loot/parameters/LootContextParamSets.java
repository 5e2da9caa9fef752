// Stand-in for Minecraft's LootContextParamSets: only the members the mod calls, written from its callers.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSets {
    public static final LootContextParamSet FISHING = new LootContextParamSet(Set.of(LootContextParams.ORIGIN, LootContextParams.TOOL));
    public static final LootContextParamSet BLOCK = new LootContextParamSet(Set.of(LootContextParams.ORIGIN, LootContextParams.TOOL));
}
