// Stand-in for Minecraft's Screen: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
