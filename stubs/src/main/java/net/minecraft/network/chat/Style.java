// Stand-in for Minecraft's Style: only the members the mod calls, written from its callers.
package net.minecraft.network.chat;

public class Style {
}
