// Stand-in for Minecraft's AbstractSliderButton: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.components;

public abstract class AbstractSliderButton {
}
