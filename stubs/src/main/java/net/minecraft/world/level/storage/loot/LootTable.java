// Stand-in for Minecraft's LootTable: only the members the mod calls, written from its callers.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
