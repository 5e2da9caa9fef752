// Stand-in for Minecraft/DataFixerUpper's DefaultVertexFormat: only the members the mod calls, written from its callers.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
