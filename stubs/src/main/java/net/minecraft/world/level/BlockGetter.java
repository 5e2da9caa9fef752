// Stand-in for Minecraft's BlockGetter: only the members the mod calls, written from its callers.
package net.minecraft.world.level;

public interface BlockGetter {
}
