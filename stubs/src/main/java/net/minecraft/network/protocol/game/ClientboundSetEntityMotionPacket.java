// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: only the members the mod calls, written from its callers.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket {
}
