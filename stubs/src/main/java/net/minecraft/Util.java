// Stand-in for Minecraft's Util: only the members the mod calls, written from its callers.
package net.minecraft;

public class Util {
}
