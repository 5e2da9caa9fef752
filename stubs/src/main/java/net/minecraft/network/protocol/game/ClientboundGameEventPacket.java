// Stand-in for Minecraft's ClientboundGameEventPacket: only the members the mod calls, written from its callers.
package net.minecraft.network.protocol.game;

public class ClientboundGameEventPacket {
}
