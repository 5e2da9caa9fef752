// Stand-in for Minecraft's DataComponentMap: only the members the mod calls, written from its callers.
package net.minecraft.core.component;

public interface DataComponentMap {
}
