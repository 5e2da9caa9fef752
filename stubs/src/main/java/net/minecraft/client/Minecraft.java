// Stand-in for Minecraft's Minecraft: only the members the mod calls, written from its callers.
package net.minecraft.client;

public class Minecraft {
}
