// Stand-in for Minecraft's Component: only the members the mod calls, written from its callers.
package net.minecraft.network.chat;

public interface Component {
}
