// Stand-in for Minecraft's InteractionHand: only the members the mod calls, written from its callers.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
