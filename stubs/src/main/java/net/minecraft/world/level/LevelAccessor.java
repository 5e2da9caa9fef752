// Stand-in for Minecraft's LevelAccessor: only the members the mod calls, written from its callers.
package net.minecraft.world.level;

public interface LevelAccessor {
}
