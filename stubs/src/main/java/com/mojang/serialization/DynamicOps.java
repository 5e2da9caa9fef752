// Stand-in for Minecraft/DataFixerUpper's DynamicOps: only the members the mod calls, written from its callers.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
