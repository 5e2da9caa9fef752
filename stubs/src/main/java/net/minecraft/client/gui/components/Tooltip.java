// Stand-in for Minecraft's Tooltip: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.components;

public class Tooltip {
}
