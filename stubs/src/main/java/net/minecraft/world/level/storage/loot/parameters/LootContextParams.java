// Stand-in for Minecraft's LootContextParams: only the members the mod calls, written from its callers.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
