// Stand-in for Minecraft/DataFixerUpper's Pair: only the members the mod calls, written from its callers.
package com.mojang.datafixers.util;

public class Pair<F, S> {
}
