// Stand-in for Minecraft's GuiEventListener: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
