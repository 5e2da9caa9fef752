// Stand-in for Minecraft's MinecraftServer: only the members the mod calls, written from its callers.
package net.minecraft.server;

public class MinecraftServer {
}
