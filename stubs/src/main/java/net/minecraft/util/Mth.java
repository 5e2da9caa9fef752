// Stand-in for Minecraft's Mth: only the members the mod calls, written from its callers.
package net.minecraft.util;

public class Mth {
}
