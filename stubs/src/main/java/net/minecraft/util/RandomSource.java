// Stand-in for Minecraft's RandomSource: only the members the mod calls, written from its callers.
package net.minecraft.util;

public interface RandomSource {
}
