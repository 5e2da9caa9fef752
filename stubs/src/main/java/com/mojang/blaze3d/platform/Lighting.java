// Stand-in for Minecraft/DataFixerUpper's Lighting: only the members the mod calls, written from its callers.
package com.mojang.blaze3d.platform;

public class Lighting {
}
