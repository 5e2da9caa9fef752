// Stand-in for Minecraft's Connection: only the members the mod calls, written from its callers.
package net.minecraft.network;

public class Connection {
}
