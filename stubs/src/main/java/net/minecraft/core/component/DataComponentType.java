// Stand-in for Minecraft's DataComponentType: only the members the mod calls, written from its callers.
package net.minecraft.core.component;

public class DataComponentType<T> {
}
