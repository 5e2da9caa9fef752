// Stand-in for Minecraft's LootContextParamSets: only the members the mod calls, written from its callers.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
}
