// Stand-in for Minecraft's ItemInteractionResult: only the members the mod calls, written from its callers.
package net.minecraft.world;

public enum ItemInteractionResult {
}
