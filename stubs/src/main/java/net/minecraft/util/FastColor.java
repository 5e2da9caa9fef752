// Stand-in for Minecraft's FastColor: only the members the mod calls, written from its callers.
package net.minecraft.util;

public class FastColor {
}
