// Stand-in for Minecraft's KeyMapping: only the members the mod calls, written from its callers.
package net.minecraft.client;

public class KeyMapping {
}
