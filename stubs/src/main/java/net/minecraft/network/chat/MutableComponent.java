// Stand-in for Minecraft's MutableComponent: only the members the mod calls, written from its callers.
package net.minecraft.network.chat;

public class MutableComponent {
}
