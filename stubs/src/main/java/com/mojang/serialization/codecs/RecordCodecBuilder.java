// Stand-in for Minecraft/DataFixerUpper's RecordCodecBuilder: only the members the mod calls, written from its callers.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder<O, F> {
}
