// Stand-in for Minecraft's ServerLevel: only the members the mod calls, written from its callers.
package net.minecraft.server.level;

public class ServerLevel {
}
