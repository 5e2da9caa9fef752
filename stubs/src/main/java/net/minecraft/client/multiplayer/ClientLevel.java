// Stand-in for Minecraft's ClientLevel: only the members the mod calls, written from its callers.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
