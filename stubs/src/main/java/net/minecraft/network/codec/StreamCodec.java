// Stand-in for Minecraft's StreamCodec: only the members the mod calls, written from its callers.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
}
