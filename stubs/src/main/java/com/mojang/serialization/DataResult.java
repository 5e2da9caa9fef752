// Stand-in for Minecraft/DataFixerUpper's DataResult: only the members the mod calls, written from its callers.
package com.mojang.serialization;

public class DataResult<R> {
}
