// Stand-in for Minecraft's LocalPlayer: only the members the mod calls, written from its callers.
package net.minecraft.client.player;

public class LocalPlayer {
}
