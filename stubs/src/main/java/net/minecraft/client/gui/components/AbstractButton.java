// Stand-in for Minecraft's AbstractButton: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.components;

public abstract class AbstractButton {
}
