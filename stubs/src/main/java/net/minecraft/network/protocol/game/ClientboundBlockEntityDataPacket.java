// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: only the members the mod calls, written from its callers.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {
}
