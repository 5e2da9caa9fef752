// Stand-in for Minecraft's InteractionResultHolder: only the members the mod calls, written from its callers.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
