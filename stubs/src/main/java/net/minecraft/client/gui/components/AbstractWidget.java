// Stand-in for Minecraft's AbstractWidget: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {
}
