// Stand-in for Minecraft's LevelData: only the members the mod calls, written from its callers.
package net.minecraft.world.level.storage;

public interface LevelData {
}
