// Stand-in for NeoForge's PacketDistributor: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
