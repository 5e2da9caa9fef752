// Stand-in for Minecraft's ClientboundSetTimePacket: only the members the mod calls, written from its callers.
package net.minecraft.network.protocol.game;

public class ClientboundSetTimePacket {
}
