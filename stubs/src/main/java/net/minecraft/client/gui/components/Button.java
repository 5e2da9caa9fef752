// Stand-in for Minecraft's Button: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.components;

public class Button {
}
