// Stand-in for Minecraft's SavedData: only the members the mod calls, written from its callers.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
}
