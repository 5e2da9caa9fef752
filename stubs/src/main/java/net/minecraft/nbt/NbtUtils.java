// Stand-in for Minecraft's NbtUtils: only the members the mod calls, written from its callers.
package net.minecraft.nbt;

public class NbtUtils {
}
