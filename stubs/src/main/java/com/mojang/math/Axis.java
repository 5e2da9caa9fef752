// Stand-in for Minecraft/DataFixerUpper's Axis: only the members the mod calls, written from its callers.
package com.mojang.math;

public interface Axis {
}
