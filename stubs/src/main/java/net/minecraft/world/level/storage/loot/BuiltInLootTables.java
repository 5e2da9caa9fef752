// Stand-in for Minecraft's BuiltInLootTables: only the members the mod calls, written from its callers.
package net.minecraft.world.level.storage.loot;

public class BuiltInLootTables {
}
