// Stand-in for Minecraft/DataFixerUpper's RenderSystem: only the members the mod calls, written from its callers.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
