// Stand-in for Minecraft/DataFixerUpper's NativeImage: only the members the mod calls, written from its callers.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
