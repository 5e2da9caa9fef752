// Stand-in for Minecraft/DataFixerUpper's Codec: only the members the mod calls, written from its callers.
package com.mojang.serialization;

public interface Codec<A> {
}
