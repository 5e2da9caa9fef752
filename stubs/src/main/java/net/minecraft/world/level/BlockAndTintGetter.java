// Stand-in for Minecraft's BlockAndTintGetter: only the members the mod calls, written from its callers.
package net.minecraft.world.level;

public interface BlockAndTintGetter {
}
