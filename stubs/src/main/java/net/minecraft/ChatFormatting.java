// Stand-in for Minecraft's ChatFormatting: only the members the mod calls, written from its callers.
package net.minecraft;

public enum ChatFormatting {
}
