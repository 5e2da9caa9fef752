// Stand-in for Minecraft's LevelResource: only the members the mod calls, written from its callers.
package net.minecraft.world.level.storage;

public class LevelResource {
}
