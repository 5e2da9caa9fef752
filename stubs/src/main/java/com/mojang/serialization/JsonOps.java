// Stand-in for Minecraft/DataFixerUpper's JsonOps: only the members the mod calls, written from its callers.
package com.mojang.serialization;

public class JsonOps {
}
