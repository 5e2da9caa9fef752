// Stand-in for Minecraft's Font: only the members the mod calls, written from its callers.
package net.minecraft.client.gui;

public class Font {
}
