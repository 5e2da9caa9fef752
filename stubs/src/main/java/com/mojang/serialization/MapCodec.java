// Stand-in for Minecraft/DataFixerUpper's MapCodec: only the members the mod calls, written from its callers.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
