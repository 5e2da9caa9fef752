// Stand-in for Minecraft's Property: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
}
