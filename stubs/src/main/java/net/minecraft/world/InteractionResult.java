// Stand-in for Minecraft's InteractionResult: only the members the mod calls, written from its callers.
package net.minecraft.world;

public enum InteractionResult {
}
