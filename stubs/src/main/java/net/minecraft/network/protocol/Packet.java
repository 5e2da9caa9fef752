// Stand-in for Minecraft's Packet: a message addressed to a listener type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
