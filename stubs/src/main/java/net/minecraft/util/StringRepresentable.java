// Stand-in for Minecraft's StringRepresentable: only the members the mod calls, written from its callers.
package net.minecraft.util;

public interface StringRepresentable {
}
