// Stand-in for Minecraft's RegistryFriendlyByteBuf: only the members the mod calls, written from its callers.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
