// Stand-in for Minecraft/DataFixerUpper's InputConstants: only the members the mod calls, written from its callers.
package com.mojang.blaze3d.platform;

public class InputConstants {
}
